-- Stand-in for the bank's data lake, part 011_expediente: the source tables that tablonexpediente.conf reads
-- (database datalake, the job's -s) and the parameters rows it reads (database staging, the job's -v).
-- Rows of the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.expedientes (cod_sis_origen string, cod_id_caso string, fec_creacion string,
  cod_marca_activo string, cod_dominio string) partitioned by (data_date_part string);
create table if not exists datalake.gestion_alertas_cambio_estados (cod_id_caso string, cod_id_estado_act string,
  desc_estado_actual string, fec_estado string) partitioned by (data_date_part string);
create table if not exists datalake.resolucion_alcance (cod_expediente string, cod_propuesta string, fec_comite string)
  partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_Cod_Estado_Act_Gestion_Alertas', '3,4'
  union all select 'P_s_Cod_Propuesta_Resolucion_Alcance', 'COM'
  union all select 'P_s_Cod_ID_Estado_Activo', '1,2';
