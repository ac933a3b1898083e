CREATE TABLE settings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, name TEXT UNIQUE NOT NULL, value TEXT);
CREATE TABLE events (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE NOT NULL, name TEXT, short_name TEXT, is_downloaded INTEGER DEFAULT 0, event_secret TEXT, data_center TEXT, start_date TEXT, end_date TEXT, location TEXT, icon_url TEXT, is_private INTEGER DEFAULT 0, compliance_features TEXT);
CREATE TABLE users (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, ident TEXT, first_name TEXT, last_name TEXT, icon TEXT, access_token TEXT, user_group_oids TEXT, blocked_event_oids TEXT);
CREATE TABLE message_history (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, key_name TEXT UNIQUE NOT NULL, secret_key TEXT NOT NULL, iv TEXT);
