-- A bounded table and an unbounded one with a watermark, both of generated rows
CREATE TABLE orders (
    id INT,
    product STRING,
    amount INT
) WITH (
    'connector' = 'datagen',
    'number-of-rows' = '100'
);

CREATE TABLE clicks (
    user_id INT,
    url STRING,
    ts TIMESTAMP(3),
    WATERMARK FOR ts AS ts - INTERVAL '5' SECOND
) WITH (
    'connector' = 'datagen'
);

-- A sink that discards its rows, keyed by user
CREATE TABLE last_click (
    user_id INT,
    url STRING,
    PRIMARY KEY (user_id) NOT ENFORCED
) WITH (
    'connector' = 'blackhole'
);

SELECT id, product, amount * 2 AS doubled FROM orders WHERE amount > 10;

-- Grouped by window_start alone: a regular aggregation, which the validators warn about
SELECT window_start, COUNT(*) AS click_count
FROM TABLE(TUMBLE(TABLE clicks, DESCRIPTOR(ts), INTERVAL '1' MINUTE))
GROUP BY window_start;

-- Two INSERTs from one table, compiled into one plan: the upsert key of the second one
-- (user_id, url) is not the sink's primary key
BEGIN STATEMENT SET;
INSERT INTO last_click SELECT user_id, MAX(url) FROM clicks GROUP BY user_id;
INSERT INTO last_click SELECT user_id, url FROM clicks GROUP BY user_id, url;
END;
