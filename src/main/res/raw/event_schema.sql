CREATE TABLE settings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, name TEXT UNIQUE NOT NULL, value TEXT);
CREATE TABLE organizations (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE NOT NULL, organization_name TEXT, is_sponsor TEXT, featured INTEGER DEFAULT 0, sponsorship_level_oid TEXT, location_oid TEXT, location_name TEXT);
CREATE TABLE sponsorship_levels (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE NOT NULL, name TEXT, position INTEGER);
CREATE TABLE locations (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE NOT NULL, name TEXT, map_oid TEXT);
CREATE TABLE assets (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE NOT NULL, entity_table_name TEXT, entity_record_oid TEXT, asset_type TEXT, asset_url TEXT, position INTEGER);
CREATE TABLE group_restrictions (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE NOT NULL, group_oid TEXT, entity_table_name TEXT, entity_record_oid TEXT);
CREATE TABLE user_groups (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE NOT NULL, name TEXT);
CREATE TABLE beacon_triggers (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE NOT NULL, name TEXT, start_at TEXT, end_at TEXT, proximity TEXT, notify_when TEXT, beacon_id_uuid TEXT, beacon_id_major INTEGER, beacon_id_minor INTEGER, url TEXT);
