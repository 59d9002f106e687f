-- The report usage table that ActuateReportUsageLogger inserts into. Run each time the DataSource
-- opens a connection, so it creates only what is missing.
CREATE SEQUENCE IF NOT EXISTS actuate_rpt_acty_sk_seq;

CREATE TABLE IF NOT EXISTS actuate_rpt_acty (
	actuate_rpt_acty_sk BIGINT PRIMARY KEY,
	ip_addr VARCHAR(255),
	act_user VARCHAR(255),
	rpt_name VARCHAR(255),
	act_funct VARCHAR(255),
	rpt_page INTEGER,
	time_of_occur TIMESTAMP,
	rec_create_userid VARCHAR(255)
);
