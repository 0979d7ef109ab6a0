-- Technology inventory database of the request server (MariaDB).
-- Load as root:  mariadb < technology/technology.sql   (re-runnable; keeps stored rows)
-- Dates are milliseconds since the epoch (BIGINT), as the Java classes send them.
-- Each procedure's parameters follow the order and types that the CallableStatement of
-- its class in garmetix.technology sets.

CREATE DATABASE IF NOT EXISTS garmetix_technology CHARACTER SET utf8mb4;
USE garmetix_technology;

-- One row per station, identified by its MAC together with its network address (x.y.z.0).
CREATE TABLE IF NOT EXISTS work_station (
    work_station_id  INT NOT NULL AUTO_INCREMENT,
    work_station_mac VARCHAR(64) NOT NULL,
    work_station_net VARCHAR(64) NOT NULL,
    PRIMARY KEY (work_station_id),
    UNIQUE KEY work_station_mac_net (work_station_mac, work_station_net)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS network (
    network_id           INT NOT NULL AUTO_INCREMENT,
    work_station_id      INT NOT NULL,
    network_host_address VARCHAR(64),
    network_host_name    VARCHAR(255),
    network_domain_name  VARCHAR(255),
    network_date_update  BIGINT,
    PRIMARY KEY (network_id),
    FOREIGN KEY (work_station_id) REFERENCES work_station (work_station_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS operative_system (
    os_id           INT NOT NULL AUTO_INCREMENT,
    work_station_id INT NOT NULL,
    os_description  VARCHAR(1024),
    os_name         VARCHAR(255),
    os_architecture VARCHAR(255),
    os_version      VARCHAR(255),
    os_patch_level  VARCHAR(255),
    os_vendor       VARCHAR(255),
    os_data_model   VARCHAR(255),
    os_date_update  BIGINT,
    PRIMARY KEY (os_id),
    FOREIGN KEY (work_station_id) REFERENCES work_station (work_station_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS info (
    info_id             INT NOT NULL AUTO_INCREMENT,
    work_station_id     INT NOT NULL,
    info_date_update    BIGINT,
    info_date_uptime    BIGINT,
    info_date_data_catch BIGINT,
    info_mouse_keyboard BIGINT,
    info_cpu_idle_perc  DOUBLE,
    info_ram_used       BIGINT,
    info_ram_total      BIGINT,
    info_swap_used      BIGINT,
    info_swap_total     BIGINT,
    info_bytes_sent     BIGINT,
    info_bytes_received BIGINT,
    info_state          VARCHAR(255),
    PRIMARY KEY (info_id),
    FOREIGN KEY (work_station_id) REFERENCES work_station (work_station_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS cpu (
    cpu_id               INT NOT NULL AUTO_INCREMENT,
    work_station_id      INT NOT NULL,
    cpu_vendor           VARCHAR(255),
    cpu_model            VARCHAR(255),
    cpu_mhz              INT,
    cpu_total_cores      INT,
    cpu_total_sockets    INT,
    cpu_cores_per_socket INT,
    cpu_date_update      BIGINT,
    PRIMARY KEY (cpu_id),
    FOREIGN KEY (work_station_id) REFERENCES work_station (work_station_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS process (
    process_id          INT NOT NULL AUTO_INCREMENT,
    info_id             INT NOT NULL,
    process_simple_name VARCHAR(255),
    process_pid         INT,
    process_cwd         VARCHAR(1024),
    process_name        VARCHAR(1024),
    process_priority    INT,
    process_memory      BIGINT,
    process_cpu_perc    BIGINT,
    process_state       VARCHAR(255),
    process_start_time  BIGINT,
    process_user_nick   VARCHAR(255),
    process_user_group  VARCHAR(255),
    PRIMARY KEY (process_id),
    FOREIGN KEY (info_id) REFERENCES info (info_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS user_login (
    user_login_id   INT NOT NULL AUTO_INCREMENT,
    info_id         INT NOT NULL,
    user_login_nick VARCHAR(255),
    user_login_host VARCHAR(255),
    PRIMARY KEY (user_login_id),
    FOREIGN KEY (info_id) REFERENCES info (info_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS file_system (
    file_system_id    INT NOT NULL AUTO_INCREMENT,
    info_id           INT NOT NULL,
    fs_total_gb       FLOAT,
    fs_used_gb        FLOAT,
    fs_free_gb        FLOAT,
    fs_dev_name       VARCHAR(255),
    fs_dir_name       VARCHAR(1024),
    fs_sys_type_name  VARCHAR(255),
    PRIMARY KEY (file_system_id),
    FOREIGN KEY (info_id) REFERENCES info (info_id)
) ENGINE=InnoDB;

DROP PROCEDURE IF EXISTS insertWorkStation;
DROP PROCEDURE IF EXISTS insertNetwork;
DROP PROCEDURE IF EXISTS insertOS;
DROP PROCEDURE IF EXISTS insertInfo;
DROP PROCEDURE IF EXISTS insertCPU;
DROP PROCEDURE IF EXISTS insertProcess;
DROP PROCEDURE IF EXISTS insertUserLogin;
DROP PROCEDURE IF EXISTS insertFileSystem;

DELIMITER //

-- WorkStation: (mac, net). Fails on a station already stored (unique mac+net).
CREATE PROCEDURE insertWorkStation(
    IN p_mac VARCHAR(64),
    IN p_net VARCHAR(64))
BEGIN
    INSERT INTO work_station (work_station_mac, work_station_net)
    VALUES (p_mac, p_net);
END //

-- Network: (wsID, hostAddress, hostName, domainName, dateUpdate)
CREATE PROCEDURE insertNetwork(
    IN p_work_station_id INT,
    IN p_host_address    VARCHAR(64),
    IN p_host_name       VARCHAR(255),
    IN p_domain_name     VARCHAR(255),
    IN p_date_update     BIGINT)
BEGIN
    INSERT INTO network (work_station_id, network_host_address, network_host_name,
                         network_domain_name, network_date_update)
    VALUES (p_work_station_id, p_host_address, p_host_name, p_domain_name, p_date_update);
END //

-- OperativeSystem: (wsID, description, name, architecture, version, patchLevel, vendor,
--                   dataModel, dateUpdate)
CREATE PROCEDURE insertOS(
    IN p_work_station_id INT,
    IN p_description     VARCHAR(1024),
    IN p_name            VARCHAR(255),
    IN p_architecture    VARCHAR(255),
    IN p_version         VARCHAR(255),
    IN p_patch_level     VARCHAR(255),
    IN p_vendor          VARCHAR(255),
    IN p_data_model      VARCHAR(255),
    IN p_date_update     BIGINT)
BEGIN
    INSERT INTO operative_system (work_station_id, os_description, os_name, os_architecture,
                                  os_version, os_patch_level, os_vendor, os_data_model,
                                  os_date_update)
    VALUES (p_work_station_id, p_description, p_name, p_architecture, p_version,
            p_patch_level, p_vendor, p_data_model, p_date_update);
END //

-- DynamicInfo: (wsID, dateUpdate, dateUptime, dateDataCatch, mouseKeyboard, cpuIdlePerc,
--               ramUsed, ramTotal, swapUsed, swapTotal, bytesSent, bytesReceived, state)
CREATE PROCEDURE insertInfo(
    IN p_work_station_id INT,
    IN p_date_update     BIGINT,
    IN p_date_uptime     BIGINT,
    IN p_date_data_catch BIGINT,
    IN p_mouse_keyboard  BIGINT,
    IN p_cpu_idle_perc   DOUBLE,
    IN p_ram_used        BIGINT,
    IN p_ram_total       BIGINT,
    IN p_swap_used       BIGINT,
    IN p_swap_total      BIGINT,
    IN p_bytes_sent      BIGINT,
    IN p_bytes_received  BIGINT,
    IN p_state           VARCHAR(255))
BEGIN
    INSERT INTO info (work_station_id, info_date_update, info_date_uptime,
                      info_date_data_catch, info_mouse_keyboard, info_cpu_idle_perc,
                      info_ram_used, info_ram_total, info_swap_used, info_swap_total,
                      info_bytes_sent, info_bytes_received, info_state)
    VALUES (p_work_station_id, p_date_update, p_date_uptime, p_date_data_catch,
            p_mouse_keyboard, p_cpu_idle_perc, p_ram_used, p_ram_total, p_swap_used,
            p_swap_total, p_bytes_sent, p_bytes_received, p_state);
END //

-- CPU: (wsID, vendor, model, mhz, totalCores, totalSockets, coresPerSocket, dateUpdate)
CREATE PROCEDURE insertCPU(
    IN p_work_station_id  INT,
    IN p_vendor           VARCHAR(255),
    IN p_model            VARCHAR(255),
    IN p_mhz              INT,
    IN p_total_cores      INT,
    IN p_total_sockets    INT,
    IN p_cores_per_socket INT,
    IN p_date_update      BIGINT)
BEGIN
    INSERT INTO cpu (work_station_id, cpu_vendor, cpu_model, cpu_mhz, cpu_total_cores,
                     cpu_total_sockets, cpu_cores_per_socket, cpu_date_update)
    VALUES (p_work_station_id, p_vendor, p_model, p_mhz, p_total_cores, p_total_sockets,
            p_cores_per_socket, p_date_update);
END //

-- ProcessRunning: (simpleName, pid, cwd, name, priority, memory, cpuPercent (rounded),
--                  state, startTime, userNick, userGroup, infoID)
CREATE PROCEDURE insertProcess(
    IN p_simple_name VARCHAR(255),
    IN p_pid         INT,
    IN p_cwd         VARCHAR(1024),
    IN p_name        VARCHAR(1024),
    IN p_priority    INT,
    IN p_memory      BIGINT,
    IN p_cpu_perc    BIGINT,
    IN p_state       VARCHAR(255),
    IN p_start_time  BIGINT,
    IN p_user_nick   VARCHAR(255),
    IN p_user_group  VARCHAR(255),
    IN p_info_id     INT)
BEGIN
    INSERT INTO process (info_id, process_simple_name, process_pid, process_cwd, process_name,
                         process_priority, process_memory, process_cpu_perc, process_state,
                         process_start_time, process_user_nick, process_user_group)
    VALUES (p_info_id, p_simple_name, p_pid, p_cwd, p_name, p_priority, p_memory, p_cpu_perc,
            p_state, p_start_time, p_user_nick, p_user_group);
END //

-- UserLogin: (nick, host, infoID)
CREATE PROCEDURE insertUserLogin(
    IN p_nick    VARCHAR(255),
    IN p_host    VARCHAR(255),
    IN p_info_id INT)
BEGIN
    INSERT INTO user_login (info_id, user_login_nick, user_login_host)
    VALUES (p_info_id, p_nick, p_host);
END //

-- FileSystem: (totalGB, usedGB, freeGB, devName, dirName, sysTypeName, infoID)
CREATE PROCEDURE insertFileSystem(
    IN p_total_gb      FLOAT,
    IN p_used_gb       FLOAT,
    IN p_free_gb       FLOAT,
    IN p_dev_name      VARCHAR(255),
    IN p_dir_name      VARCHAR(1024),
    IN p_sys_type_name VARCHAR(255),
    IN p_info_id       INT)
BEGIN
    INSERT INTO file_system (info_id, fs_total_gb, fs_used_gb, fs_free_gb, fs_dev_name,
                             fs_dir_name, fs_sys_type_name)
    VALUES (p_info_id, p_total_gb, p_used_gb, p_free_gb, p_dev_name, p_dir_name,
            p_sys_type_name);
END //

DELIMITER ;

-- The user that technology/Technology.in names (db_user, db_pass), over TCP on 127.0.0.1.
CREATE USER IF NOT EXISTS 'garmetix'@'localhost' IDENTIFIED BY 'garmetix';
CREATE USER IF NOT EXISTS 'garmetix'@'127.0.0.1' IDENTIFIED BY 'garmetix';
ALTER USER 'garmetix'@'localhost' IDENTIFIED BY 'garmetix';
ALTER USER 'garmetix'@'127.0.0.1' IDENTIFIED BY 'garmetix';
GRANT ALL PRIVILEGES ON garmetix_technology.* TO 'garmetix'@'localhost';
GRANT ALL PRIVILEGES ON garmetix_technology.* TO 'garmetix'@'127.0.0.1';
FLUSH PRIVILEGES;
