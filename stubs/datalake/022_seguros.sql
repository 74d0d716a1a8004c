-- Stand-in for the bank's data lake, part 022_seguros: the source tables that tablonseguros.conf reads (database
-- datalake, the job's -s) and the parameters table it reads (database staging, the job's -v; the part reads no
-- parameter row). Rows of the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.seguros_operaciones (cod_ramo string, num_poliza string, num_certificado string,
  num_endoso string, cod_canal string, cod_zona string, cod_sucursal string, cod_segmento string, cod_subsegmento string,
  cod_producto string, cod_tip_producto string, cod_clase_producto string, cod_plan string, num_persona string,
  num_poliza_ant string, num_certificado_ant string, desc_operacion string, cod_empleado_emision string,
  nom_empleado_emision string, fec_anulacion string, cod_causa_anulacion string, cod_empleado_anulacion string,
  nom_empleado_anulacion string, fec_alta string, imp_cuota string) partitioned by (data_date_part string);
create table if not exists datalake.seguros_pagos (cod_ramo string, num_poliza string, num_certificado string,
  fec_pago string) partitioned by (data_date_part string);
create table if not exists datalake.param_seguros_ramos (cod_ramo string, desc_ramo string);
create table if not exists datalake.param_seguros_canales (cod_canal string, desc_canal string);
create table if not exists datalake.param_seguros_sucursales (cod_sucursal string, desc_sucursal string);
create table if not exists datalake.param_seguros_segmentos (cod_segmento string, cod_subsegmento string,
  desc_segmento string, desc_subsegmento string);
create table if not exists datalake.param_seguros_productos (cod_producto string, cod_ramo string, desc_producto string);
create table if not exists datalake.param_seguros_tipo_producto (cod_tip_producto string, desc_tip_producto string);
create table if not exists datalake.param_seguros_clase_producto (cod_clase_producto string, desc_clase_producto string);
create table if not exists datalake.param_seguros_planes (cod_ramo string, cod_producto string, cod_plan string,
  desc_plan string);
create table if not exists datalake.param_seguros_anulaciones (cod_causa_anulacion string, desc_causa_anulacion string);
create table if not exists staging.parameters (clave string, valor string);
