CREATE TABLE IF NOT EXISTS gl_intelschemasumlog (id BIGINT PRIMARY KEY, execenddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS gl_intellopersumlog (id BIGINT PRIMARY KEY, schemasumlogid BIGINT);
CREATE TABLE IF NOT EXISTS iep_intellexecdetaillog (id BIGINT PRIMARY KEY, schemasumlogid BIGINT, opersumlogid BIGINT);
