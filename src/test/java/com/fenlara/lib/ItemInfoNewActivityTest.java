/*
 * Robolectric tests that drive MainActivity end to end on rows inserted into the bundled database.
 * Each test adds an item 'k' of category 'c' through item and media, then starts MainActivity
 * through open. It reaches the info screen as the current child of the embedded tab activity and
 * checks its views, the intents it starts, the log lines and the media players. The helpers idle
 * the main looper so that posted work has run before assertions, and loaded waits for
 * AssetHelper's background threads.
 */
package com.fenlara.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.darteq.U5149418223304704A6444718686732288.R;
import com.facebook.AppEventsLogger;
import com.facebook.LoggingBehavior;
import com.facebook.Settings;
import com.fenlara.lib.app.ImageDetailActivity;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.util.StringHelper;
import com.fenlara.lib.widget.AudioPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

/** What the item screen does, each started from MainActivity on rows the test puts into the database, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class ItemInfoNewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private Activity tabs;
    private Activity screen;

    @Before
    public void setUp() {
        // AsyncTask work runs inline on the calling thread, so anything the screen starts that way
        // is done before the next test line.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Facebook's SDK logs its app events here and sends none: no test reaches outside this machine.
        Settings.setExecutor(command -> { });
        // Flushing only on explicit request, with debug logging for app events, puts each event
        // into the log that logged reads.
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        Settings.setIsDebugEnabled(true);
        Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Every test item has parent 'c', so the join gives the category title "Cafes" seen in the
        // tracking assertions.
        sql("INSERT INTO categories (key, title) VALUES ('c', 'Cafes')");
    }

    private void sql(String sql, Object... args) {
        DataAdapter.getInstance(app).getWritableDatabase().execSQL(sql, args);
    }

    /** An item 'k' of category 'c' titled "Harbour Cafe", with the given columns. */
    private void item(String columns, Object... values) {
        // One placeholder per value: item("type, nimages", "poi", 1) builds VALUES ('k', 'c',
        // 'Harbour Cafe', ?, ?).
        sql("INSERT INTO items (key, parent, title, " + columns + ") VALUES ('k', 'c', 'Harbour Cafe'"
                + ", ?".repeat(values.length) + ")", values);
    }

    private void media(String type, String url) {
        // Every row gets position 0 and the caption "Caption", which the player test expects as
        // status text.
        sql("INSERT INTO media (item_key, type, url, caption, position) VALUES ('k', ?, ?, 'Caption', 0)", type, url);
    }

    private String picture(String name, int width, int height) throws Exception {
        // The name becomes the temp file's suffix, so the url's last segment ends with it and
        // AssetHelper caches the copy under that segment.
        File file = File.createTempFile("pic", name);
        // A blank RGB image is enough, because these tests depend only on its width and height.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        // A file: URI, which URL.openStream can read, so downloads need no network.
        return file.toURI().toString();
    }

    private void open(String key) {
        Intent intent = new Intent(app, MainActivity.class);
        if (key != null) {
            intent.putExtra(MainActivity.EXTRA_ITEM_KEY, key);
        }
        // setup drives the activity through create, start and resume; open may run twice in one
        // test to reload the screen from the database.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        tabs = controller.get().getLocalActivityManager().getActivity("item");
        // ItemTabActivity is a TabActivity and so an ActivityGroup; its current child is the info
        // screen of its single tab.
        screen = ((ActivityGroup) tabs).getLocalActivityManager().getCurrentActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private Intent click(int id) {
        view(id).performClick();
        // The shadow application records the activities started through it; the result is null
        // when the click started none.
        return shadowOf(app).getNextStartedActivity();
    }

    private void locate(double latitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(10.0);
        // The provider is GPS, which ItemDistance asks first. Longitude 10.0 matches the test
        // items, so only latitude sets the distance.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(here);
    }

    private static ImageView loaded(ImageView view) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, for the real background thread; each
        // round idles the main looper so the posted setter can run.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(view.getDrawable());
        return view;
    }

    /** Whether a log line holds the text, once Facebook's SDK has run what it was handed. */
    private static boolean logged(String text) throws Exception {
        // get() blocks until the no-op task submitted to the SDK's executor has finished.
        ReflectionHelpers.<ExecutorService>getStaticField(AppEventsLogger.class, "backgroundExecutor")
                .submit(() -> { }).get();
        // ShadowLog keeps every Log call made during the test, including the SDK's debug lines.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void opensTheItemOfTheLaunchIntentElseTheFirst() {
        // Millisecond timestamps, as stored in the start_date and end_date columns.
        Date start = new Date(1783209600000L);
        Date end = new Date(1783382400000L);
        item("type, description, start_date, end_date, hours, price, more", "event", "<p>Jazz <b>night</b></p>",
                start.getTime(), end.getTime(), "20:00-23:00", "12 EUR with a drink", "Bring a coat");
        open("k");
        assertEquals("Harbour Cafe", text(R.id.title));
        assertEquals(StringHelper.eventToString(start, end), text(R.id.event));
        assertFalse(shown(R.id.address_container));
        // The description is wrapped in html and body tags and loaded as markup, not escaped.
        assertEquals("<html><body><p>Jazz <b>night</b></p></body></html>",
                shadowOf((WebView) view(R.id.content)).getLastLoadDataWithBaseURL().data);
        assertEquals("20:00-23:00", text(R.id.time_txt));
        assertEquals("12 EUR with a drink", text(R.id.price_txt));
        assertEquals("Bring a coat", text(R.id.more_txt));

        // Without a key the first row by rowid is shown; it comes from the bundled script, because
        // 'k' was inserted after it.
        open(null);
        assertEquals("Old Harbour", text(R.id.title));
        assertEquals("Quay 1, Harbour Town", text(R.id.address));
    }

    @Test
    public void showsTheDistanceFromTheLastKnownLocation() {
        locate(54.0);
        item("type, latitude, longitude", "poi", 54.003, 10.0);
        open("k");
        // 0.003 degrees of latitude is about 334 m, below 1000, so it is shown in whole metres.
        assertEquals("334 m", text(R.id.distance));
    }

    @Test
    public void previewFillsTheSquareTopAreaWithTheFirstImage() throws Exception {
        item("type, nimages, icon_full", "poi", 1, "wide.png");
        media("image", picture("wide.png", 40, 30));
        open("k");
        ImageView thumb = loaded((ImageView) view(R.id.thumb));
        assertFalse(shown(R.id.dummy_image));
        int width = screen.getWindowManager().getDefaultDisplay().getWidth();
        // The top area is a square as wide as the display.
        assertEquals(width, view(R.id.top_container).getLayoutParams().height);
        float[] m = new float[9];
        thumb.getImageMatrix().getValues(m);
        // A 40x30 picture is scaled by its height to fill the square, at width/30. On a 480 px
        // display the scale is 16 and the scaled width 640, and centring shifts it by (480-640)/2
        // = -80 px.
        assertEquals(width / 30f, m[Matrix.MSCALE_X], 0.001);
        assertEquals((width - 40 * width / 30f) / 2, m[Matrix.MTRANS_X], 0.01);
        assertEquals(0, m[Matrix.MTRANS_Y], 0.01);
    }

    @Test
    public void oneImageOpensTheDetailScreen() throws Exception {
        item("type, nimages, icon_full", "poi", 1, "one.png");
        media("image", picture("one.png", 20, 20));
        open("k");
        Intent intent = click(R.id.thumb);
        assertEquals(ImageDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the intent but does not start the activity, so the test builds it
        // from the recorded intent; the content frame's first child is the view passed to
        // setContentView.
        Activity detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        loaded((ImageView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void severalImagesShowTheGrid() throws Exception {
        item("type, nimages, icon_full", "poi", 2, "a.png");
        media("image", picture("a.png", 20, 20));
        media("image", picture("b.png", 20, 20));
        open("k");
        view(R.id.slideshow).performClick();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The grid has replaced MainActivity's content, with one cell per image row.
        assertEquals(2, ((GridView) content.getChildAt(0)).getAdapter().getCount());
        controller.get().onBackPressed();
        // Back restores the tab host's decor view instead of leaving the activity.
        assertSame(tabs.getWindow().getDecorView(), content.getChildAt(0));
    }

    @Test
    public void videoIconPlaysTheFirstVideo() {
        item("type, nvideos", "poi", 1);
        media("video", "http://example.org/tour.mp4");
        open("k");
        Intent intent = click(R.id.video_icon);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.org/tour.mp4", intent.getDataString());
    }

    @Test
    public void driveStartsNavigationElseSaysUnavailable() {
        item("type, latitude, longitude", "poi", 54.5, 10.25);
        open("k");
        assertEquals("google.navigation:q=54.5,10.25", click(R.id.drive).getDataString());
        // From here on, startActivity throws ActivityNotFoundException when no activity matches,
        // as on a device without a navigation app.
        shadowOf(app).checkActivities(true);
        view(R.id.drive_container).performClick();
        assertEquals(app.getString(R.string.service_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerLoadsTheFirstAudioStopsOnPauseAndReloadsALocalCopy() throws Exception {
        String url = "http://example.org/guide.mp3";
        File copy = AssetHelper.getInstance(app).getAudioFileFromUrl(url);
        // The shadow player needs media info for every source it may play, here 1000 ms long and
        // prepared without delay. Both the remote url and the cached copy's path are registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        item("type, naudios", "poi", 1);
        media("audio", url);
        open("k");
        AudioPlayer player = (AudioPlayer) view(R.id.player);
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer).getDataSource());
        assertEquals("Caption", ((TextView) player.getChildAt(1)).getText().toString());
        // Idling runs the prepared callback, which enables the button before the click.
        idle();
        player.getChildAt(0).performClick();
        assertTrue(mediaPlayer.isPlaying());

        // Pausing the activity releases the player.
        controller.pause();
        assertNull(ReflectionHelpers.getField(player, "mediaPlayer"));
        // An empty file at the cache path counts as a local copy, so on resume the path is loaded
        // instead of the url.
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        controller.resume();
        idle();
        mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void speakButtonSpeaksTheDescriptionInTheAppLanguage() {
        // Only English is registered as available, matching the app language the test expects.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        item("type, description", "poi", "<p>Fresh <b>fish</b></p>");
        open("k");
        assertFalse(shown(R.id.speak_container));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Initialisation is completed by hand; until then the speak row stays hidden.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("en", shadowOf(tts).getCurrentLanguage().getLanguage());
        view(R.id.speak_container).performClick();
        // The spoken text is the description with its tags removed.
        assertEquals("Fresh fish", shadowOf(tts).getLastSpokenText().trim());
        // Leaving the screen releases the engine; coming back makes a new one.
        controller.pause().stop().restart().start().resume();
        TextToSpeech again = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(tts, again);
        shadowOf(again).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        view(R.id.speak_container).performClick();
        assertEquals("Fresh fish", shadowOf(again).getLastSpokenText().trim());
    }

    @Test
    public void contactIconsDialMailAndBrowse() {
        item("type, telephone, email, url", "poi", "+49 1", "cafe@example.org", "www.example.org");
        open("k");
        Intent dial = click(R.id.telephone_icon);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49 1", dial.getDataString());
        Intent mail = click(R.id.email_icon);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("cafe@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("http://www.example.org", click(R.id.website_icon).getDataString());
    }

    @Test
    public void favouriteIsStoredAndFlipsButtonAndLabel() {
        item("type", "poi");
        open("k");
        assertEquals(app.getString(R.string.overlay_fav_select_text), text(R.id.fav_text));
        view(R.id.fav_image).performClick();
        assertTrue(view(R.id.fav_image).isSelected());
        assertEquals(app.getString(R.string.overlay_fav_unselect_text), text(R.id.fav_text));

        // Reopening reads isfave back from the database, so the state survives a new screen.
        open("k");
        assertTrue(view(R.id.fav_image).isSelected());
        assertEquals(app.getString(R.string.overlay_fav_unselect_text), text(R.id.fav_text));
        view(R.id.fav_container).performClick();
        assertFalse(DataAdapter.getInstance(app).getItem("k").isfave);
        assertEquals(app.getString(R.string.overlay_fav_select_text), text(R.id.fav_text));
    }

    @Test
    public void bookNowTracksTheEventsAndOpensTheBookingLink() throws Exception {
        // Only the part of the link before ';ref=app' reaches the opened intent.
        item("type, price, booking_link", "poi", "9 EUR", "https://book.example.org/cafe;ref=app");
        open("k");
        // The price moves into the book-now label, and its own row is hidden.
        assertEquals("9 EUR", text(R.id.booknow_text));
        assertFalse(shown(R.id.price_container));
        assertEquals("https://book.example.org/cafe", click(R.id.booknow_image).getDataString());
        assertTrue(logged("event: Cafes, Harbour Cafe, booknow, 0"));
        assertTrue(logged("FBAppEventBookNow"));
    }

    @Test
    public void showOnMapOpensTheMapAppAtThePoi() {
        item("type, latitude, longitude", "poi", 54.5, 10.25);
        open("k");
        Intent intent = click(R.id.showmap_image);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("geo:54.5,10.25?q=54.5,10.25(Harbour%20Cafe)", intent.getDataString());
    }

    @Test
    public void openingTracksTheViewAndTheAppEvents() throws Exception {
        // Facebook's SDK keeps its app sessions in static fields: this test starts a new one.
        ReflectionHelpers.setStaticField(Class.forName("com.facebook.AppEventsLogger$PersistedAppSessionInfo"),
                "appSessionInfoMap", new HashMap<>());
        item("type", "poi");
        open("k");
        // The view is logged with type, title and key, and the app event carries the category
        // title from the join.
        assertTrue(logged("view: [Item] Harbour Cafe (k)"));
        assertTrue(logged("FBAppEventOpenPoi"));
        assertTrue(logged("\"FBAppEventParameterNameCategory\":\"Cafes\""));
        assertTrue(logged("fb_mobile_activate_app"));
        // A pause and resume within the same session must not be logged as a resume of an already
        // active app.
        controller.pause().resume();
        assertFalse(logged("Resume for active app"));
    }

    @Test
    public void searchIsHandedToTheHost() {
        item("type", "poi");
        open("k");
        // Afterwards the tab activity has a search manager and the screen has none, so the request
        // was handled by the host.
        assertTrue(screen.onSearchRequested());
        assertNotNull(ReflectionHelpers.getField(tabs, "mSearchManager"));
        assertNull(ReflectionHelpers.getField(screen, "mSearchManager"));
    }

    @Test
    public void previewShowsTallAndSquarePicturesFromTheTop() throws Exception {
        item("type, nimages, icon_full", "poi", 1, "tall.png");
        media("image", picture("tall.png", 30, 40));
        open("k");
        int width = screen.getWindowManager().getDefaultDisplay().getWidth();
        float[] m = new float[9];
        loaded((ImageView) view(R.id.thumb)).getImageMatrix().getValues(m);
        assertEquals(width / 30f, m[Matrix.MSCALE_X], 0.001);
        assertEquals(0, m[Matrix.MTRANS_X], 0.01);
        // A 30x40 picture fills the width at width/30, and 20% of its extra height is cut from the
        // top. On a 480 px display the scaled height is 640, the overflow 160 and the shift -32
        // px.
        assertEquals((width - 40 * width / 30f) * 0.2f, m[Matrix.MTRANS_Y], 0.01);

        // A square picture fits the square exactly, with no shift.
        sql("UPDATE media SET url = ?", picture("square.png", 30, 30));
        open("k");
        loaded((ImageView) view(R.id.thumb)).getImageMatrix().getValues(m);
        assertEquals(width / 30f, m[Matrix.MSCALE_X], 0.001);
        assertEquals(0, m[Matrix.MTRANS_Y], 0.01);
    }

    @Test
    public void bookNowCallsWithoutABookingLinkAndIsHiddenWithNeither() {
        item("type, telephone", "poi", "+49 2");
        open("k");
        // With no booking link, the telephone moves to the book-now button and its own icon is
        // hidden.
        assertFalse(shown(R.id.telephone_icon));
        assertEquals(app.getString(R.string.overlay_call_text), text(R.id.booknow_text));
        assertEquals("tel:+49 2", click(R.id.booknow_container).getDataString());

        // Without a telephone as well, the book-now row disappears.
        sql("UPDATE items SET telephone = NULL");
        open("k");
        assertFalse(shown(R.id.booknow_container));
    }

    @Test
    public void emptyRowsAreHidden() {
        item("type", "event");
        open("k");
        for (int id : new int[] { R.id.button_container, R.id.video_icon, R.id.slideshow, R.id.drive_container,
                R.id.player_container, R.id.address_container, R.id.content, R.id.time_container,
                R.id.price_container, R.id.more_container, R.id.telephone_icon, R.id.email_icon,
                R.id.website_icon, R.id.booknow_container, R.id.showmap_container }) {
            // The entry name is the failure message, so a failing assertion names the view that
            // stayed visible.
            assertFalse(screen.getResources().getResourceEntryName(id), shown(id));
        }
    }

    @Test
    public void eventToStringShowsOneDateForOneDayElseTheRange() {
        DateFormat format = DateFormat.getDateInstance();
        Date start = new Date(1783209600000L);
        Date end = new Date(1783382400000L);
        assertEquals(format.format(start), StringHelper.eventToString(start, null));
        // A minute later formats to the same text, so only one date is shown.
        assertEquals(format.format(start), StringHelper.eventToString(start, new Date(start.getTime() + 60000)));
        assertEquals(format.format(start) + " - " + format.format(end), StringHelper.eventToString(start, end));
    }

    @Test
    public void distanceIsInKilometresFromOneKmAndEmptyWithNoLocation() {
        item("type, latitude, longitude", "poi", 54.0, 10.0);
        open("k");
        // No location has been simulated yet, so the distance is empty.
        assertEquals("", text(R.id.distance));
        // 0.011 degrees is about 1223 m, shown as "1.2 km".
        locate(54.011);
        open("k");
        assertEquals("1.2 km", text(R.id.distance));
    }

    @Test
    public void playerSaysErrorWithoutAnAudioRow() {
        item("type, naudios", "poi", 1);
        open("k");
        // naudios says there is audio but no media row exists, so the player's status shows
        // "Error".
        assertEquals("Error", ((TextView) ((AudioPlayer) view(R.id.player)).getChildAt(1)).getText().toString());
    }

    @Test
    public void speechStaysHiddenWhenTheLanguageIsNotSupported() {
        // No language availability is registered here, so the app language counts as unsupported.
        item("type, description", "poi", "<p>Fisch</p>");
        open("k");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertFalse(shown(R.id.speak_container));
        // The unused engine is shut down rather than kept.
        assertTrue(shadowOf(tts).isShutdown());
    }
}
