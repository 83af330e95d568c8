-- Tables of the embedded database, created on its first use (see com.renvalor.framework.db.DBUtil).

-- One row per recorded incident, keyed by its storage folder.
CREATE TABLE IF NOT EXISTS yc_incidents_info (
    dir           VARCHAR(1024) PRIMARY KEY,
    ou            VARCHAR(255),
    ym            VARCHAR(7),
    ts            VARCHAR(32),
    app_name      VARCHAR(255),
    host_name     VARCHAR(255),
    tags          VARCHAR(4000),
    hide_incident BOOLEAN,
    all_errors    CLOB,
    created_at    TIMESTAMP,
    time_zone     VARCHAR(64),
    app_error     BOOLEAN
);

-- Incidents raised by M3 monitoring; is_discarded is set when the problem was gone by the time
-- the incident's data arrived.
CREATE TABLE IF NOT EXISTS m3_actions (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    ts            VARCHAR(32),
    de            VARCHAR(255),
    ou            VARCHAR(255),
    app_name      VARCHAR(255),
    is_discarded  BOOLEAN DEFAULT FALSE
);

-- The patterns an organisation looks for in its application logs.
CREATE TABLE IF NOT EXISTS yc_app_log_my_pattern (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id        INT,
    pattern       VARCHAR(1024)
);

-- The report data of each incident whose packet was received: one row per storage folder.
CREATE TABLE IF NOT EXISTS yc_report_data (
    dir           VARCHAR(1024) PRIMARY KEY,
    ou            VARCHAR(255),
    de            VARCHAR(255),
    app_name      VARCHAR(255),
    ts            VARCHAR(32)
);
