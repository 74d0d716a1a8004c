-- Stand-in for the bank's data lake, part 019_portafolios: the source tables that tablonportafolios.conf and the DSL
-- read (database datalake, the job's -s; the AIRE, limit and CVA/DVA results, all of one shape, each holding its own
-- interface name in desc_interfaz_origen) and the parameters rows it reads (database staging, the job's -v). Rows of
-- the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.aire_vartot (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.metricas_limite (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.aire_bce_pltot (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.aire_pltotneg (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.aire_cleanpl (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.aire_estot (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.aire_scenario (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.aire_estot_stress (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.aire_svartot (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.cva (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.dva (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.aire_bce_ear90d_pltot (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.aire_var90d_pltot (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string,
  desc_interfaz_origen string, val_metrica double, desc_metrica string, cod_tenor string, valor_pl double,
  desc_escenario string, cod_id_portafolio string, max_criteria_id string, cod_contrapartida string,
  cod_id_contrapartida string, fec_data string)
  partitioned by (data_date_part string);
create table if not exists datalake.calendario (fec_yyyymmdd string, fec_yyyy_mm_dd string,
  laborable_anterior_yyyymmdd string, laborable_mes_anterior_yyyymmdd string, cod_tip_festivo string, anio string,
  mes string, flag_laborable string) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_fx_spot (fec_precio string, cod_especie_ac string, precio_valor_especie double)
  partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_Grupo_Riesgo_Total', 'TOTAL'
  union all select 'P_s_Grupo_Ir', 'IR'
  union all select 'P_s_Metrica_Percentil_1', 'P1'
  union all select 'P_s_Metrica_Percentil_5', 'P5'
  union all select 'P_s_Metrica_Percentil_95', 'P95'
  union all select 'P_s_Metrica_Percentil_99', 'P99'
  union all select 'P_s_Metrica_Wei_Percentile_1', 'WP1'
  union all select 'P_s_Metrica_Wei_Percentile_5', 'WP5'
  union all select 'P_s_Metrica_Wei_Percentile_99', 'WP99'
  union all select 'P_s_Metrica_WeiPercentil_95', 'WP95'
  union all select 'P_S_PL_MAX', 'TOTAL'
  union all select 'P_s_Metrica_PL_Max', 'PLMAX'
  union all select 'P_s_Metrica_PL_Min', 'PLMIN'
  union all select 'P_s_Metrica_Percentile_25', 'P25'
  union all select 'P_s_Escenario', 'BASE'
  union all select 'P_S_STRESS_TEST', 'ST1,ST2'
  union all select 'P_s_Metrica_MTM', 'MTM'
  union all select 'P_s_Portafolio_Arg_Total', 'ARG-TOTAL'
  union all select 'P_s_Portafolio_Ars_Cer', 'ARS-CER'
  union all select 'P_s_Portafolio_Ars_Pesos', 'ARS-PESOS'
  union all select 'P_s_Portafolio_Ars_Usd', 'ARS-USD'
  union all select '${P_s_Grupo_Riesgo_Total_STR}', "('TOTAL')"
  union all select '${P_s_Portafolio_Arg_Total_STR}', "('ARG-TOTAL')"
  union all select '${P_s_Grupo_Ir_STR}', "('IR')";
