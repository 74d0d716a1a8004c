-- Stand-in for the bank's data lake, part 010_especiesbasico: the source table that tablonespeciesbasico.conf reads
-- (database datalake, the job's -s) and the parameters rows it reads (database staging, the job's -v). Rows of the
-- source table are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.aire_sens_curves_arg (fec_info string, cod_portafolio string, cod_especie_aire string,
  cod_especie string, cod_curva string, valor_sens double) partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_infijo_alco', 'ALCO'
  union all select 'P_s_infijo_estructural', 'EST';
