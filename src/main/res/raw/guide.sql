CREATE TABLE categories (key TEXT PRIMARY KEY, title TEXT);
CREATE TABLE items (key TEXT PRIMARY KEY, parent TEXT, type TEXT, title TEXT, description TEXT, icon_full TEXT,
  nimages INTEGER DEFAULT 0, nvideos INTEGER DEFAULT 0, naudios INTEGER DEFAULT 0, start_date INTEGER, end_date INTEGER,
  latitude REAL, longitude REAL, address TEXT, hours TEXT, price TEXT, more TEXT, telephone TEXT, email TEXT, url TEXT,
  booking_link TEXT, isfave INTEGER DEFAULT 0);
CREATE TABLE media (item_key TEXT, type TEXT, url TEXT, caption TEXT, position INTEGER);
INSERT INTO categories (key, title) VALUES ('sights', 'Sights');
INSERT INTO items (key, parent, type, title, description, latitude, longitude, address, hours, price, telephone, url)
  VALUES ('harbour', 'sights', 'poi', 'Old Harbour', '<p>The <b>old harbour</b> with its fishing boats.</p>',
  54.3233, 10.1228, 'Quay 1, Harbour Town', 'Daily 9:00-18:00', 'Free', '+49 431 000000', 'www.example.org/harbour');
INSERT INTO items (key, parent, type, title, description, start_date, end_date, price)
  VALUES ('festival', 'sights', 'event', 'Harbour Festival', '<p>Music and boats on the quay.</p>',
  1783209600000, 1783382400000, '5 EUR');
