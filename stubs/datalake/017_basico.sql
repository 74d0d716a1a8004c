-- Stand-in for the bank's data lake, part 017_basico: the tables that tablonportafoliobasico.conf and the DSL read
-- (database datalake, the job's -s; portafolio_curva_sens and portafolios as 018_sens and 019_portafolios create them)
-- and the parameters rows it reads (database staging, the job's -v). Rows are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.portafolio_curva_sens (
  fec_info string, cod_portafolio string, cod_curva_sens_posicion_10pb string, cod_tenor string,
  cod_divisa string, coef_sens_posicion_10pb double, cod_curva_sens_bono_1y_10pb string,
  coef_sens_bono_1y_10pb double, imp_sens_pos_diaria double, coef_liquidez_max double, coef_trigger double,
  coef_exc_1_dia double, porc_sens_bid double, porc_sens_ask double, coef_puntos_basicos decimal(18,8),
  coef_bidask_spread decimal(18,8), fec_maturity string, num_mult_tenor double, num_mult_volumen double,
  imp_prov_x_liquidez double, imp_total_sens_arg_ars2 double, porc_distribucion_arg_ars2 double,
  coef_fx_exposure double)
  partitioned by (data_date_part string) stored as parquet;
create table if not exists datalake.portafolios (
  fec_info string, cod_portafolio string, desc_risk_group string, fec_scenario string, desc_escenario string,
  valor_mr_00077 double, valor_mr_00058 double, valor_mr_00118 double, valor_mr_00121 double,
  valor_mr_00123 double, valor_mr_00124 double, valor_mr_00084 double, valor_mr_00078 double,
  valor_mr_00066 double, valor_mr_00067 double, valor_mr_00029 double, valor_mr_00031 double,
  valor_mr_00037 double, valor_mr_00038 double, valor_mr_00039 double, valor_mr_00045 double,
  valor_mr_00098 double, valor_mr_00099 double, valor_mr_00001 double, valor_mr_00015 double,
  valor_mr_00055 double, valor_lm_00111 double, valor_lm_00113 double, valor_lm_00114 double,
  valor_mr_00057 double, valor_mr_00128 int, cod_contrapartida string, valor_mr_00003 double,
  valor_mr_00010 double, ind_var_est string, cod_tenor string, valor_vector_4_estructural double,
  valor_pl_diario double, porc_pond_var_est double, perc_pond_var_est double)
  partitioned by (data_date_part string) stored as parquet;
create table if not exists datalake.calendario (fec_yyyymmdd string, fec_yyyy_mm_dd string,
  laborable_anterior_yyyymmdd string, laborable_mes_anterior_yyyymmdd string, cod_tip_festivo string, anio string,
  mes string, flag_laborable string) partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_Codigo_Divisa', 'ARS'
  union all select 'P_s_Codigo_Divisa_CER', 'CER'
  union all select 'P_s_portafolio_arg_corporate', 'ARG-CORPORATE'
  union all select 'P_s_portafolios_metrica_MR_00017', 'ARG-DERIVADOS, OTRO'
  union all select 'P_s_portafolios_metrica_LM_00095', 'ARG-DERIVADOS'
  union all select 'P_s_Grupo_Riesgo_Total', 'TOTAL'
  union all select 'P_s_Grupo_Ir', 'IR'
  union all select 'P_s_Escenario', 'BASE'
  union all select 'P_s_Portafolio_Arg_Total', 'ARG-TOTAL'
  union all select 'P_s_Portafolio_Ars_Cer', 'ARS-CER'
  union all select 'P_s_Portafolio_Ars_Usd', 'ARS-USD'
  union all select 'P_s_Portafolio_Ars_Pesos', 'ARS-PESOS';
