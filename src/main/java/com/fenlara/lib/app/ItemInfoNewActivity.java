/*
 * Builds the detail screen for one item shown inside a tab host: onCreate takes the item from the
 * parent ItemTabActivity, loads its category, and shows, fills or hides each section depending on
 * which item fields and media counts are set. GateOverlayHelper wires the overlay actions:
 * favourite, book now or call, and show map. The lifecycle methods share state. onStart logs
 * analytics events and rebuilds text-to-speech, which onStop releases. onResume reloads audio
 * through AudioLoader, and onPause stops the player. onInit shows the speak button only once the
 * speech engine and its language are ready.
 */
package com.fenlara.lib.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.darteq.U5149418223304704A6444718686732288.R;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.fenlara.lib.ItemTabActivity;
import com.fenlara.lib.M2aApp;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.Category;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.Item;
import com.fenlara.lib.data.Media;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.util.StringHelper;
import com.fenlara.lib.widget.AudioPlayer;
import com.fenlara.lib.widget.ItemDistance;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class ItemInfoNewActivity extends Activity implements TextToSpeech.OnInitListener {
    private AssetHelper assetHelper;
    /**
     * Null when text-to-speech is disabled, between onStop and the next onStart, or after a failed
     * init or missing language. The speak listener therefore checks it before use.
     */
    private TextToSpeech myTTS;
    private Item myItem;
    /**
     * Key used by startVideo and AudioLoader to look up the item's media rows after onCreate has
     * returned.
     */
    private String itemKey;

    private final String TAG = "ItemInfo";

    private AudioPlayer player;

    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;

    private WebView content = null;
    /**
     * Starts empty and is set to the item key at the end of onCreate. onStart appends it to the
     * tracked view name.
     */
    private String gaKey = "";
/**
 * Looked up from item.parent in onCreate. Its title goes into the event parameters in onStart and
 * in the book-now handler.
 */
private Category categoryItem;
    private AppEventsLogger logger;

    /**
     * Set in onCreate from naudios. onResume uses it to decide whether to reload the audio player.
     */
    private boolean hasAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_info_new);

        assetHelper = AssetHelper.getInstance(this);

        // Precondition: this activity must be hosted by an ItemTabActivity, because the cast fails
        // otherwise. The same item object is captured by every click listener below.
        final Item item = ((ItemTabActivity) getParent()).getItem();
        myItem = item;
        itemKey = item.key;

        // Get Category Item Info
        DataAdapter db = DataAdapter.getInstance(this);
        categoryItem =  db.getCategory(myItem.parent);

        // ** Image **
        // top_container
        final RelativeLayout topContainer  = (RelativeLayout) findViewById (R.id.top_container);
        // The square image header is set up only when the item has images and a non-null iconFull.
        // With no images, the title area is restyled instead.
        if(item.nimages > 0) {
            // ImageSize
            if(item.iconFull != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topContainer.getLayoutParams();

                // The header is made square from the display width. For example, a 720 px wide
                // display gives a 720 x 720 header, and that width is also the bound passed to
                // previewLoader.
                int width = getWindowManager().getDefaultDisplay().getWidth();

                // Height will be same as width
                params.height = width;

                topContainer.setLayoutParams(params);

                findViewById(R.id.dummy_image).setVisibility(View.GONE);
                // Only the first image row is used as the preview. Since nimages is above zero
                // here, at least one image row is expected to exist.
                List<Media> list = DataAdapter.getInstance(this).getMedia(item.key, "image");
                ImageView thumb = (ImageView) findViewById(R.id.thumb);
                previewLoader(assetHelper, this, list.get(0).url, thumb, width);

                // Click Listener
                thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A single image opens ImageDetailActivity with the item as an extra.
                        // Several images open the grid through the MainActivity two levels up.
                        if(item.nimages == 1) {
                            Intent intent = new Intent(ItemInfoNewActivity.this, ImageDetailActivity.class);
                            intent.putExtra("com.fenlara.extra.galleryitem", item);
                            startActivity(intent);
                        }
                        else if(item.nimages > 1) {
                            // Precondition: the tab host's own parent must be MainActivity, and
                            // the same cast is used by the slideshow and show-map listeners.
                            MainActivity main  = (MainActivity) getParent().getParent();
                            main.showImageGrid(item);
                        }
                    }
                });
            }
        }
        else {
            // Without images, the title sits on a white background with black text, and the image
            // button row is hidden.
            LinearLayout titleContainer = (LinearLayout) findViewById(R.id.title_container);
            titleContainer.setBackgroundColor(Color.WHITE);
            TextView titleTextView = (TextView) findViewById(R.id.title);
            titleTextView .setTextColor(Color.BLACK);
            findViewById(R.id.button_container).setVisibility(View.GONE);
        }

        // video_icon
        ImageView videoIcon = (ImageView) findViewById (R.id.video_icon);
        if(item.nvideos > 0) {
            // A video with no images still gets a square header so the video icon has room. When
            // images exist, the header was already sized above.
            if(item.nimages == 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topContainer.getLayoutParams();

                int width = getWindowManager().getDefaultDisplay().getWidth();

                // Height will be same as width
                params.height = width;

                topContainer.setLayoutParams(params);
            }
            topContainer.setVisibility(View.VISIBLE);
            topContainer.setBackgroundColor(Color.BLACK);
            videoIcon.setVisibility(View.VISIBLE);
            // Click Listener
            videoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startVideo();
                }
            });
        } else {
            videoIcon.setVisibility(View.GONE);
            topContainer.setBackgroundColor(Color.TRANSPARENT);
        }

        // slideshow
        ImageView slideshowButton = (ImageView) findViewById (R.id.slideshow);
        // The slideshow button is kept only for two or more images. It opens the same grid as
        // tapping a multi-image thumbnail.
        if(item.nimages > 1) {
            slideshowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity main  = (MainActivity) getParent().getParent();
                    main.showImageGrid(item);
                }
            });
        }
        else {
            slideshowButton.setVisibility(View.GONE);
        }


        // ** DATE **
        // (Event)
        LinearLayout eventBar = (LinearLayout) findViewById( R.id.event_container);
        // For events, the date bar stays visible even when startDate is null. It then simply has
        // no text.
        if (item.isEvent()) {
            TextView eventTextView = (TextView) findViewById(R.id.event);
            if (item.startDate != null) {
                eventTextView.setText(StringHelper.eventToString(item.startDate, item.endDate));
            }
        }
        else {
            eventBar.setVisibility(View.GONE);
        }

        // ** Title **
        // title
        TextView titleTextView = (TextView) findViewById(R.id.title);
        if (item.title != null) {
            titleTextView.setText(item.title);
        }

        // ** Distance , Drive**
        // Distance
        if (item.isPoi()) {
            ItemDistance itemDistance = (ItemDistance) findViewById(R.id.distance);
            itemDistance.setItem(item);

            ImageView driveButton = (ImageView) findViewById(R.id.drive);
            LinearLayout driveContainer = (LinearLayout) findViewById(R.id.drive_container);

            // Click Listener
            View.OnClickListener driveListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The navigation URI is built from the coordinates, for example latitude 48.1
                    // and longitude 11.5 give "google.navigation:q=48.1,11.5". If no app handles
                    // it, a toast is shown instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "google.navigation:q=" + item.latitude + ","
                                    + item.longitude));
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(ItemInfoNewActivity.this, R.string.service_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            };

            // The same listener goes on the icon and its container, so a tap on either starts
            // navigation.
            driveButton.setOnClickListener(driveListener);
            driveContainer.setOnClickListener(driveListener);

        }
        else {
            findViewById(R.id.drive_container).setVisibility(View.GONE);
        }


        // ** Audio Player**
        player = (AudioPlayer) findViewById(R.id.player);
        // Audio is fetched off the UI thread, and the player container is shown right away while
        // AudioLoader fills it in.
        if (item.naudios > 0) {
            hasAudio = true;

            // Load asynchronously
            new AudioLoader().execute();

            // Show viewContainer
            findViewById(R.id.player_container).setVisibility(View.VISIBLE);
        } else {
            hasAudio = false;
            findViewById(R.id.player_container).setVisibility(View.GONE);
        }

        // config_enable_tts
        if (getResources().getBoolean(R.bool.config_enable_tts)) {
            // The engine starts asynchronously and calls onInit on this activity. onStart creates
            // it only when it is still null, so this instance is not duplicated.
            myTTS = new TextToSpeech(getApplicationContext(), this);
        }

        // ** Address**
        // Address
        if (item.isPoi()) {
            TextView addressView = (TextView) findViewById(R.id.address);
            addressView.setText(item.getAddress());
        }
        else {
            findViewById(R.id.address_container).setVisibility(View.GONE);
        }

        // ** Contents **
        // shown in a WebView
        content = (WebView) findViewById(R.id.content);
        if (item.description != null && item.description.length() > 0) {

            WebSettings webSettings = content.getSettings();
            webSettings.setJavaScriptEnabled(true);
            content.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            // The description is wrapped between the configured header and footer HTML strings,
            // then loaded with empty base and history URLs.
            String htmldata = getResources().getString(R.string.config_content_html_header) + item.description + getResources().getString(R.string.config_content_html_footer);
            content.loadDataWithBaseURL("", htmldata, "text/html", "utf-8", "");
        }
        else {
            content.setVisibility(View.GONE);
        }

        // ** Aditional Inforation **
        // Time
        LinearLayout timeContainer = (LinearLayout) findViewById(R.id.time_container);
        // Hours, price and extra text each hide their own row when the field is null or empty.
        if (item.hours != null && item.hours.length() > 0) {
            TextView timeText = (TextView) findViewById(R.id.time_txt);
            timeText.setText(item.hours);
        }
        else {
            timeContainer.setVisibility(View.GONE);
        }

        // Price
        LinearLayout priceContainer = (LinearLayout) findViewById(R.id.price_container);
        if (item.price != null && item.price.length() > 0) {
            TextView priceText = (TextView) findViewById(R.id.price_txt);
            priceText.setText(item.price);
        }
        else {
            priceContainer.setVisibility(View.GONE);
        }

        // Text
        LinearLayout moreContainer = (LinearLayout) findViewById(R.id.more_container);
        if (item.more != null && item.more.length() > 0) {
            TextView moreText = (TextView) findViewById(R.id.more_txt);
            moreText.setText(item.more);
        }
        else {
            moreContainer.setVisibility(View.GONE);
        }

        // ** Information Icon **
        ImageView telephoneButton = (ImageView) findViewById(R.id.telephone_icon);
        if (item.hasTelephone()) {
            // Click Listener
            telephoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A dial intent only prefills the number and does not place the call. A
                    // missing dialer shows the service-unavailable toast.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.telephone));
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(ItemInfoNewActivity.this, R.string.service_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else {
            telephoneButton.setVisibility(View.GONE);
        }

        ImageView emailButton = (ImageView) findViewById(R.id.email_icon);
        if (item.hasEmail()) {
            // Click Listener
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in
                    // a one-element array.
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { item.email });
                    intent.setType("plain/text");
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(ItemInfoNewActivity.this, R.string.service_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else {
            emailButton.setVisibility(View.GONE);
        }

        ImageView websiteButton = (ImageView) findViewById(R.id.website_icon);
        if (item.hasWebSite()) {
            // set url format
            final String urlString = formatUrl(item.url);
            if (urlString != null) {
                // Click Listener
                websiteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        startActivity(browserIntent);
                    }
                });
            }
        }
        else {
            websiteButton.setVisibility(View.GONE);
        }

        // ** Gate Overlay **
        final GateOverlayHelper overlayHelper = new GateOverlayHelper();

        // Fav
        if (item.isfave) {
            overlayHelper.switchFavSelector();
        }

        overlayHelper.setFavListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataAdapter db = DataAdapter.getInstance(view.getContext());
                // The store is written with the negated old flag before the in-memory flag flips.
                // Both therefore hold the same new value, and the selector is flipped to match.
                db.setFave(item.key, !item.isfave);
                item.isfave = !item.isfave;
                overlayHelper.switchFavSelector();
            }
        });

        // Book now
        if (item.hasBookingLink()) {
            overlayHelper.setBookNowListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Analytics Event
                    mGaTracker.trackEvent(myItem.categoryTitle, myItem.title, "booknow", 0L);

                    // Facebook Event
                        Bundle params = new Bundle();
                        params.putString("FBAppEventParameterNameCategory", categoryItem.title);
                        params.putString("FBAppEventParameterNameItem", myItem.title);
                        logger.logEvent("FBAppEventBookNow", params);

                    // Adjust Event
                        String token = getResources().getString(R.string.adjust_app_token);
                        // The Adjust event is sent only when the app token resource is non-empty.
                        // The Facebook event above is always logged.
                        if ( (token != null) && (!token.isEmpty()) ) {
                        AdjustEvent event = new AdjustEvent(getString(R.string.adjust_event_book));
                        Adjust.trackEvent(event);
                        }

                    // Open Browser
                    String url = formatUrl(item.bookingLink);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });

            // Price (short text), hide price container
            if (item.price != null && item.price.length() > 0 && item.price.length() < 8) {
                findViewById(R.id.price_container).setVisibility(View.GONE);

                overlayHelper.setBookingNowText(item.price);
            }

        } else if (item.hasTelephone()) {
            // The call action moves into the overlay, so the separate telephone icon is hidden to
            // avoid showing it twice.
            findViewById(R.id.telephone_icon).setVisibility(View.GONE);

            // Change Text/Image
            overlayHelper.setBookingNowImage(R.drawable.ico_new_phone);
            overlayHelper.setBookingNowText(R.string.overlay_call_text);

            overlayHelper.setBookNowListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.telephone));
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(ItemInfoNewActivity.this, R.string.service_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Price (short text), hide price container
            if (item.price != null && item.price.length() > 0 && item.price.length() < 8) {
                findViewById(R.id.price_container).setVisibility(View.GONE);

                overlayHelper.setBookingNowText(item.price);
            }
        } else {
            // Hide Container
            overlayHelper.hideBookNow();
        }

        if (item.isPoi()) {
            overlayHelper.setShowMapListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity main = (MainActivity) getParent().getParent();

                    // The map is given a one-element list holding only this item.
                    BaseItemList itemList = new BaseItemList();
                    itemList.add(item);

                    main.showMap(itemList);
                }
            });
        } else {
            overlayHelper.hideShowMap();
        }

        // Analytics
        mGaInstance = GoogleAnalytics.getInstance(this);

        String ga_trackingId = getResources().getString(R.string.ga_trackingId);
        mGaTracker = mGaInstance.getTracker(ga_trackingId);

        logger = AppEventsLogger.newLogger(this);

        if(itemKey != null){
            gaKey = itemKey;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with activateApp in onResume. The player is stopped so audio does not keep
        // playing while the screen is not in front.
        AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));

        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));

        // Because onPause stopped the player, audio is reloaded on each resume. onResume also
        // follows onCreate, so on first display the loader is started from both.
        if(hasAudio){
            // Reload
            new AudioLoader().execute();}
    }

    /**
     * Video play
     */
    private void startVideo() {
        DataAdapter db = DataAdapter.getInstance(this);
        // Only the first video row is played, handed to any app that can view its URL. This is
        // reachable only from the video icon, which is shown only when nvideos is above zero.
        Media mediaItem = db.getMedia(itemKey, "video").get(0);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaItem.url)));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The TTS engine is released in onStop, so it is made again when the screen returns.
        if (myTTS == null && getResources().getBoolean(R.bool.config_enable_tts)) {
            myTTS = new TextToSpeech(getApplicationContext(), this);
        }

        // Analytics
        mGaTracker.trackView("[Item] "+ myItem.title + " (" + gaKey + ")");

        // Facebook Event
        Bundle params = new Bundle();
        params.putString("FBAppEventParameterNameCategory", categoryItem.title);
        params.putString("FBAppEventParameterNameItem", myItem.title);
        logger.logEvent("FBAppEventOpenPoi", params);

        // Adjust Event
        String token = getResources().getString(R.string.adjust_app_token);
        // The Adjust event follows the same token rule as booking. An empty token skips only this
        // event.
        if ( (token != null) && (!token.isEmpty()) ) {
        AdjustEvent event = new AdjustEvent(getString(R.string.adjust_event_poi));
        Adjust.trackEvent(event);
        }
    }

    /*
     * Release the TTS engine
     */
    @Override
    public void onStop() {
        super.onStop();

        // The engine is released and cleared. onStart creates it again.
        if (myTTS != null) {
            myTTS.stop();
            myTTS.shutdown();
            myTTS = null;
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Search is handled by the parent activity rather than this screen.
        return getParent().onSearchRequested();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The speech language comes from the application's language setting, not from the
            // device locale.
            Locale lang = new Locale(((M2aApp) getApplication()).getLanguage());
            int result = myTTS.setLanguage(lang);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "This Language is not supported");
                // The engine is shut down and dropped on missing or unsupported language data, so
                // the speak button stays hidden.
                myTTS.shutdown();
                myTTS = null;
            }
            else {
                // The HTML description is reduced to plain text once, at init time, and captured
                // for the speak listener.
                final String text = myItem.description != null
                        ? Html.fromHtml(myItem.description).toString() : "";
                View speakButton = findViewById(R.id.speak_container);
                speakButton.setVisibility(View.VISIBLE);
                speakButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (myTTS != null) {
                            if (myItem.description != null
                                    && myItem.description.length() > 0) {
                                // The button toggles: a tap while speaking stops, otherwise it
                                // speaks the text, with QUEUE_FLUSH dropping anything still
                                // queued.
                                if (myTTS.isSpeaking()) {
                                    myTTS.stop();
                                }
                                else {
                                    myTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                                }
                            }
                        }
                    }
                });
            }
        }
        else {
            Log.e(TAG, "Initilization Failed!");
            // On a failed init the speak button is never made visible, and clearing the field
            // keeps onStop from shutting down the engine.
            myTTS = null;
        }
    }

    /**
     * The bound is used as both the view width and height.
     */
    private void previewLoader(AssetHelper assetHelper, Activity activity, String url, ImageView view,
                               final int bound) {
        // The bitmap is fetched on another thread. setImage runs with the result, sets the
        // drawable, and places it with a matrix that fills a bound x bound square.
        assetHelper.fetchBitmapOnThread(activity, url, view,
                new AssetHelper.ImageSetter() {
                    @Override
                    public void setImage(ImageView thumb, Drawable img) {
                        thumb.setImageDrawable(img);

                        Matrix mDrawMatrix = new Matrix();
                        mDrawMatrix.reset();

                        // Calculate the actual image dimensions
                        int dwidth = img.getIntrinsicWidth();
                        int dheight = img.getIntrinsicHeight();

                        img.setBounds(0, 0, dwidth, dheight);

                        // Re-calculate the image position depending on the
                        // image size
                        int vwidth = bound;
                        int vheight = bound;
                        float scale;
                        float dx = 0, dy = 0;

                        // With a square bound, this compares the image aspect against 1:1. A wider
                        // image is scaled to the height and centred horizontally. For example,
                        // 800x600 at bound 720 gives scale 1.2 and dx (720 - 960) * 0.5 = -120,
                        // cropping 120 px on each side.
                        if (dwidth * vheight > vwidth * dheight) {
                            scale = (float) vheight / dheight;
                            dx = (vwidth - dwidth * scale) * 0.5f;
                        } else {
                            scale = (float) vwidth / dwidth;
                            if(dwidth > dheight) {
                                dy = (vheight - dheight * scale) * 0.5f;
                            }
                            else {
                                // A taller image is scaled to the width, and only 20% of the
                                // overflow is taken from the top. For example, 600x900 at bound
                                // 720 gives scale 1.2 and dy (720 - 1080) * 0.2 = -72, cutting 72
                                // px above and 288 px below. A square image gives dy 0.
                                dy = (vheight - dheight * scale) * 0.2f;
                            }
                        }

                        // Scaling comes first and translation after, so dx and dy are in scaled
                        // view pixels.
                        mDrawMatrix.setScale(scale, scale);
                        mDrawMatrix.postTranslate(dx, dy);

                        thumb.setImageMatrix(mDrawMatrix);
                    }
                });
    }

    private String formatUrl(String url) {
        if (url != null && url.length() > 0) {
            url = url.replaceFirst(";.*", "");
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            return url;
        }
        return null;
    }


    /**
     * Helper for the gate overlay controls
     */
    protected class GateOverlayHelper {
        public GateOverlayHelper() {
        }

        /**
         * The label is chosen from the state before the flip: a selected image gets the select
         * text in white, otherwise the unselect text. The selected state is then inverted.
         */
        public void switchFavSelector(){
            ImageButton favImage = (ImageButton) findViewById(R.id.fav_image);
            TextView favText = (TextView) findViewById(R.id.fav_text);

            if(favImage.isSelected()){
                favText.setText(R.string.overlay_fav_select_text);
                favText.setTextColor(Color.WHITE);
            }
            else {
                favText.setText(R.string.overlay_fav_unselect_text);
                // This is white with alpha 0xcc, about 80% opaque, so the unselected label is
                // dimmed.
                favText.setTextColor(0xccffffff);
            }

            favImage.setSelected(!favImage.isSelected());
        }

        public void setBookingNowText(final String str){
            TextView bookNowText = (TextView) findViewById(R.id.booknow_text);
            bookNowText.setText(str);
        }

        /**
         * This overload takes a string resource id, not a value to show. Passing a plain number
         * here is looked up as a resource.
         */
        public void setBookingNowText(final int strRes){
            TextView bookNowText = (TextView) findViewById(R.id.booknow_text);
            bookNowText.setText(strRes);
        }

        public void setBookingNowImage(final int imgRes){
            ImageButton bookNowImage = (ImageButton) findViewById(R.id.booknow_image);
            // The icon is set as the background rather than the image of the button.
            bookNowImage.setBackgroundResource(imgRes);
        }

        public void hideBookNow(){
            findViewById(R.id.booknow_container).setVisibility(View.GONE);
        }

        public void hideShowMap(){
            findViewById(R.id.showmap_container).setVisibility(View.GONE);
        }

        /**
         * Each listener setter puts the listener on both the container and its image, so a tap on
         * either area triggers the action.
         */
        public void setFavListener(View.OnClickListener listener){
            View v = findViewById(R.id.fav_container);
            v.setOnClickListener(listener);
            findViewById(R.id.fav_image).setOnClickListener(listener);
        }

        public void setBookNowListener(View.OnClickListener listener){
            View v = findViewById(R.id.booknow_container);
            v.setOnClickListener(listener);
            findViewById(R.id.booknow_image).setOnClickListener(listener);
        }

        public void setShowMapListener(View.OnClickListener listener){
            View v = findViewById(R.id.showmap_container);
            v.setOnClickListener(listener);
            findViewById(R.id.showmap_image).setOnClickListener(listener);
        }
    }

    /**
     * The media lookup runs in doInBackground, and the player is loaded in onPostExecute on the UI
     * thread.
     */
    private class AudioLoader extends AsyncTask<String, Void, Media> {
        @Override
        protected void onPostExecute(Media mediaItem) {
            if (mediaItem != null) {
                // Looks for local audio
                File audioFile = assetHelper.getAudioFileFromUrl(mediaItem.url);
                // A readable local copy of the audio is preferred. Otherwise the player is given
                // the remote URL to stream.
                if (audioFile != null && audioFile.exists()
                        && audioFile.canRead()) {
                    player.load(audioFile.getAbsolutePath(), mediaItem.caption);
                }
                else {
                    player.load(mediaItem.url, mediaItem.caption);
                }
            }
            else {
                // A null result means the item had no audio rows, and the player shows an error
                // status instead.
                player.setTextStatus("Error");
            }
        }

        @Override
        protected Media doInBackground(String... unused) {
            DataAdapter db = DataAdapter.getInstance(ItemInfoNewActivity.this);
            List<Media> audioList = db.getMedia(itemKey, "audio");
            Media mediaItem = null;
            // Only the first audio row is played. A null or empty list yields null.
            if (audioList != null && audioList.size() > 0) {
                mediaItem = audioList.get(0);
            }
            return mediaItem;
        }
    };

}
