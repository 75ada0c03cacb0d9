-- Tables that the platform's setup creates; the cache tables are created by the code itself.

CREATE TABLE IF NOT EXISTS T_BAS_SESSIONS (
    fid VARCHAR(512) NOT NULL PRIMARY KEY,
    facccompanyid VARCHAR(100),
    fapi3rdappid VARCHAR(100),
    fapi3rdappnum VARCHAR(100),
    fbizpartnerid BIGINT DEFAULT 0,
    fclient VARCHAR(50),
    fcreatetime DATETIME,
    fexpiredtime DATETIME,
    fkdcsrftoken VARCHAR(512),
    flanguage VARCHAR(20),
    floginip VARCHAR(100),
    floginorg BIGINT DEFAULT 0,
    flogintime DATETIME,
    fmodifytime DATETIME,
    fmodifierid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0,
    fuid BIGINT DEFAULT 0,
    fuserid BIGINT DEFAULT 0,
    fusername VARCHAR(200),
    fuseropenid VARCHAR(200),
    fusertype VARCHAR(50),
    fyzjappid VARCHAR(200),
    fyzjappticket VARCHAR(512)
);

CREATE TABLE IF NOT EXISTS t_bas_session_history (
    fid VARCHAR(512) NOT NULL PRIMARY KEY,
    facccompanyid VARCHAR(100),
    fapi3rdappid VARCHAR(100),
    fapi3rdappnum VARCHAR(100),
    fbizpartnerid BIGINT DEFAULT 0,
    fclient VARCHAR(50),
    fcreatetime DATETIME,
    fexpiredtime DATETIME,
    fkdcsrftoken VARCHAR(512),
    flanguage VARCHAR(20),
    floginip VARCHAR(100),
    floginorg BIGINT DEFAULT 0,
    flogintime DATETIME,
    flogouttime DATETIME NULL,
    fmodifytime DATETIME,
    fmodifierid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0,
    fuserid BIGINT DEFAULT 0,
    fusername VARCHAR(200),
    fuseropenid VARCHAR(200),
    fusertype VARCHAR(50),
    fyzjappid VARCHAR(200),
    fyzjappticket VARCHAR(512),
    fsessionid VARCHAR(512)
);

CREATE TABLE IF NOT EXISTS t_bas_user_paras_config (
    fuserid BIGINT NOT NULL PRIMARY KEY,
    fusenewportal VARCHAR(10)
);
