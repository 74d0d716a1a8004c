-- Stand-in for the bank's data lake, part 001_alertas: the source tables that tablonalertas.conf reads (database
-- datalake, the job's -s) and the parameters rows it reads (database staging, the job's -v). Rows of the source
-- tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.alertas_wlm (cod_sis_origen string, cod_gestion string, fec_creacion string,
  ind_activo string) partitioned by (data_date_part string);
create table if not exists datalake.alertas_cambio_estados (cod_id_caso string, fec_estado string,
  cod_marca_activo_act string) partitioned by (data_date_part string);
create table if not exists datalake.alertas_gala (cod_sis_origen string, cod_gestion string, fec_creacion string,
  cod_origen string) partitioned by (data_date_part string);
create table if not exists datalake.alertas_aml (cod_sis_origen string, cod_gestion string, fec_creacion string)
  partitioned by (data_date_part string);
create table if not exists datalake.alertas_wlm_online (cod_sis_origen string, cod_gestion string, fec_creacion string,
  resultado_evaluacion int) partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_Desc_Tipo_Alertas_WLM', 'DE LISTAS'
  union all select 'P_s_Desc_Tipo_Alertas_AML_GALA', 'DE OPERATIVA SENSIBLE'
  union all select 'P_s_Cod_Origen_Alertas_GALA', 'G1, G2'
  union all select 'P_s_Desc_Tipo_Alertas_WLM_ONLINE', 'DE LISTAS ONLINE';
