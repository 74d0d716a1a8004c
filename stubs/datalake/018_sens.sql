-- Stand-in for the bank's data lake, part 018_sens: the source tables that tablonportafoliocurvasens.conf and the DSL
-- read (database datalake, the job's -s) and the parameters rows it reads (database staging, the job's -v). Rows of
-- the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.aire_sensmap (fec_info string, cod_portafolio string, cod_curva_sens_posicion_10pb string,
  cod_tenor string, coef_sens_posicion_10pb double, cod_divisa string) partitioned by (data_date_part string);
create table if not exists datalake.aire_sensmap_triggers (cod_portafolio string, cod_curva_sens_posicion_10pb string,
  cod_tenor string, valor_trigger double) partitioned by (data_date_part string);
create table if not exists datalake.relacion_sens_pos_bonos (cod_curva_sens_posicion_10pb string,
  cod_curva_sens_bono_1y_10pb string) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_manual_curves (fec_curva string, cod_especie_aire string,
  valor decimal(18,8), supra_source string) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_fx_spot (fec_precio string, cod_especie_ac string, precio_valor_especie double)
  partitioned by (data_date_part string);
create table if not exists datalake.curvas_bid_ask (cod_tenor string, cod_curva_sens_posicion_10pb string,
  porc_sens_bid double, porc_sens_ask double) partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_portafolio_arg_derivados', 'ARG-DERIVADOS'
  union all select 'P_s_portafolio_arg_corporate', 'ARG-CORPORATE'
  union all select 'P_s_Moneda_USD', 'USD'
  union all select 'P_s_Codigo_Divisa', 'ARS'
  union all select 'P_s_maxima_liquidez_diaria_ARS', '1000000';
