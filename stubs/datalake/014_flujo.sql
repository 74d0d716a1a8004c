-- Stand-in for the bank's data lake, part 014_flujo: the source tables that tablonplazofijoflujo.conf reads (database
-- datalake, the job's -s) and the parameters table it reads (database staging, the job's -v; the part reads no
-- parameter row). Rows of the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.plazo_fijo_flujo (fec_data string, aplicativo string, cod_entidad string,
  cod_sucursal string, cod_contrato string, nro_secuencia string, nro_sec_renovacion string, cod_moneda string,
  fec_pago_interes string, fec_precancel string, imp_interes decimal(15,2)) partitioned by (data_date_part string);
create table if not exists datalake.bucket_liquidez (desde int, hasta int, time_bucket string);
create table if not exists staging.parameters (clave string, valor string);
