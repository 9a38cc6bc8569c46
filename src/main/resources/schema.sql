CREATE SCHEMA IF NOT EXISTS history;

CREATE TABLE IF NOT EXISTS history.queries (
    query_id                 text PRIMARY KEY,
    created_time             timestamptz,
    completed_time           timestamptz,
    ingest_received_at       timestamptz,
    updated_at               timestamptz,
    coordinator_url          text,
    state                    text,
    success                  boolean,
    user_name                text,
    source                   text,
    catalog                  text,
    schema_name              text,
    query_text               text,
    query_hash               text,
    error_code               text,
    error_message            text,
    error_type               text,
    resource_group_id        text,
    client_tags              text[],
    ui_fetch_status          text,
    ui_fetch_attempts        integer,
    ui_fetch_last_attempt_at timestamptz,
    ui_json                  jsonb,
    event_json               jsonb
);

CREATE TABLE IF NOT EXISTS history.query_stats (
    query_id          text PRIMARY KEY REFERENCES history.queries (query_id) ON DELETE CASCADE,
    queued_time_ms    bigint,
    planning_time_ms  bigint,
    execution_time_ms bigint,
    wall_time_ms      bigint,
    cpu_time_ms       bigint,
    peak_memory_bytes bigint,
    written_bytes     bigint,
    processed_rows    bigint,
    processed_bytes   bigint,
    output_rows       bigint,
    output_bytes      bigint,
    cumulative_memory double precision
);

CREATE TABLE IF NOT EXISTS history.query_ui_fetch_failures (
    id              bigserial PRIMARY KEY,
    query_id        text NOT NULL REFERENCES history.queries (query_id) ON DELETE CASCADE,
    attempt_no      integer NOT NULL,
    started_at      timestamptz,
    finished_at     timestamptz,
    latency_ms      bigint,
    coordinator_url text,
    status          text,
    http_status     integer,
    error_message   text,
    UNIQUE (query_id, attempt_no)
);
