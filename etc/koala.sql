-- The scheduler's records (DBManager, Bandwidth). Load as the database's root:
--   mysql < etc/koala.sql
-- It creates the database, its tables and the user of etc/koala.conf where missing.
CREATE DATABASE IF NOT EXISTS koala;
CREATE USER IF NOT EXISTS 'koala'@'localhost' IDENTIFIED BY 'koala';
GRANT ALL PRIVILEGES ON koala.* TO 'koala'@'localhost';
USE koala;

CREATE TABLE IF NOT EXISTS clusters_tb (
  cluster       VARCHAR(255) PRIMARY KEY,
  no_of_errors  INT NOT NULL DEFAULT 0,
  activity_rate DOUBLE NOT NULL DEFAULT 0,
  np            INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS files_tb (
  filename  VARCHAR(1024) NOT NULL,
  file_site VARCHAR(255) NOT NULL,
  size      BIGINT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS bandwidth_tb (
  source      VARCHAR(255) NOT NULL,
  destination VARCHAR(255) NOT NULL,
  bw          INT NOT NULL
);
CREATE TABLE IF NOT EXISTS history_tb (
  component_id VARCHAR(64),
  filename     VARCHAR(1024),
  file_site    VARCHAR(255),
  exec_site    VARCHAR(255),
  ftt          BIGINT,
  jpt          BIGINT,
  used         INT
);
CREATE TABLE IF NOT EXISTS submission_tb (
  subtime   BIGINT,
  jobno     INT,
  userid    VARCHAR(255),
  runner    VARCHAR(64),
  compcount INT,
  jobsize   INT
);
CREATE TABLE IF NOT EXISTS components_tb (
  jobno      INT,
  compid     VARCHAR(64),
  compsize   VARCHAR(16),
  project    VARCHAR(255),
  executable VARCHAR(1024),
  arguments  VARCHAR(1024),
  wclocktime VARCHAR(64),
  exec_site  VARCHAR(255),
  file_site  VARCHAR(2048)
);
CREATE TABLE IF NOT EXISTS place_tb (
  placetime BIGINT,
  jobno     INT,
  PT        INT,
  coal      INT,
  priority  VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS rundetails_tb (
  EST         BIGINT,
  JLT         BIGINT,
  jobno       INT,
  CT          INT,
  L           DOUBLE,
  active_time BIGINT,
  JT          INT,
  finish_time BIGINT
);
CREATE TABLE IF NOT EXISTS nodestats_tb (
  ctime    BIGINT,
  cluster  VARCHAR(255),
  total    INT,
  used     INT,
  reserved INT
);
