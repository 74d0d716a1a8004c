-- Stand-in for the bank's data lake, part 004_contratosmorosidad: the source tables that tabloncontratosmorosidad.conf
-- and the Helper read (database datalake, the job's -s) and the parameters table it reads (database staging, the job's
-- -v; the part reads no parameter row). Rows of the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.calendario (fec_yyyymmdd string, fec_yyyy_mm_dd string,
  laborable_anterior_yyyymmdd string, laborable_mes_anterior_yyyymmdd string, cod_tip_festivo string, anio string,
  mes string, flag_laborable string) partitioned by (data_date_part string);
create table if not exists datalake.contratos_riesgo (idf_cto_supra string, idf_cto_supra_original string,
  cod_producto string, cod_divisa string, ind_moroso int, imp_riesgo decimal(15,2), fec_dato string)
  partitioned by (data_date_part string);
create table if not exists datalake.contratos_subproducto (idf_cto_supra string, cto_original string)
  partitioned by (data_date_part string);
create table if not exists datalake.refinanciados (idf_cto_supra string, imp_riesgo_ref decimal(15,2))
  partitioned by (data_date_part string);
create table if not exists datalake.contratos_refinanciados (idf_cto_supra string, esrefinanciado string,
  cod_entidad string, cod_centro string, num_cuenta string, cod_producto string, cod_subprodu string, cod_divisa string,
  cod_centrod string, num_contratd string, cod_productd string, cod_subprodd string, cod_divisad string,
  cod_reesctr string) partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
