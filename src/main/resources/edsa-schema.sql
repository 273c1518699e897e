-- EDSA database schema: the tables EDSA reads and writes.
-- The pool user's own table: which DB schema holds each tenant's tables.
CREATE TABLE WPJ_STA_TENANT (
  TENANT_OBJ_ID      VARCHAR2(64) PRIMARY KEY,
  TENANT_OWNER_NAME  VARCHAR2(30)
);
