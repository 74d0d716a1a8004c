-- Stand-in for the bank's data lake, part 007_derivadosvencidos: the source tables that tablonderivadosvencidos.conf
-- reads (database datalake, the job's -s; tablon_derivados as 006_derivados creates it)
-- and the parameters rows it reads (database staging, the job's -v). Rows of the source tables are inserted by each
-- run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.calendario (fec_yyyymmdd string, fec_yyyy_mm_dd string,
  laborable_anterior_yyyymmdd string, laborable_mes_anterior_yyyymmdd string, cod_tip_festivo string, anio string,
  mes string, flag_laborable string) partitioned by (data_date_part string);
create table if not exists datalake.calendario_mercado (fec_info string, coef_factor_acumulado double,
  coef_factor_indexacion_especies double, coef_factor_acumulado_especies_alco_mnac double,
  coef_factor_acumulado_especies_alco_mext double, coef_factor_indexacion_especies_alco_mnac double,
  coef_factor_indexacion_especies_alco_mext double, coef_tasa_carry_full double, coef_tasa_alco_especies_mnac double,
  coef_tasa_alco_especies_mext double) partitioned by (data_date_part string);
create table if not exists datalake.tablon_derivados (
  fec_dato string, fec_info string, cod_sis_origen string, cod_entidad string, cod_sucursal string,
  cod_operacion string, cod_operacion_actual string, cod_tip_operacion string, cod_mercado_ndf string,
  cod_dir_operacion string, cod_cartera string, cod_portafolio string, cod_tip_instrumento string,
  fec_concertacion string, fec_vencimiento string, imp_monto_compra_ndf_usd double,
  imp_monto_venta_ndf_usd double, imp_mtm double, imp_past_cash_act double, imp_financing_act double,
  imp_financing_diario_ant double, imp_financing_mensual_ant double, imp_financing_anual_ant double,
  cod_moneda_compra_ndf string, cod_moneda_venta_ndf string, imp_monto_compra_ndf double,
  imp_monto_venta_ndf double, cod_moneda_swap_bco string, imp_nocional_original_swap_bco double,
  imp_nocional_residual_swap_bco double, cod_moneda_swap_cli string, imp_nocional_original_swap_cli double,
  imp_nocional_residual_swap_cli double, imp_npv_bco double, imp_npv_cli double, imp_mtm_ant_diario double,
  imp_mtm_ant_mensual double, imp_mtm_ant_anual double, imp_dif_futuro_mae double,
  imp_past_cash_diario_ant double, imp_past_cash_mensual_ant double, imp_past_cash_anual_ant double,
  imp_bruto_diario double, imp_bruto_mensual double, imp_bruto_anual double, imp_neto_diario double,
  imp_neto_mensual double, imp_neto_anual double, coef_carry double, coef_carry_mes_ant double,
  imp_carry_mes_ant double, cod_curva_descuento string, cod_portafolio_swap_cli string,
  coef_factor_descuento double, imp_fx_exposure double, precio_futuro_rfx_mae_fecha_anterior double)
  partitioned by (data_date_part string) stored as parquet;
create table if not exists datalake.derivados_resultados (fec_info string, cod_operacion_actual string,
  imp_pastcash_actual double, imp_futurecash_actual double) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_futures_rfx (fec_precio string, fec_vencimiento string,
  precio_valor_especie double) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_futures_mae (fec_precio string, fec_vencimiento string,
  precio_valor_especie double) partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_Identificacion_NDF', 'NDF'
  union all select 'P_s_Tipos_Operacion', 'CCS,IRS'
  union all select 'P_s_cod_mercado_MAE', 'MAE'
  union all select 'P_s_cod_mercado_ROFEX', 'RFX'
  union all select 'P_s_Codigo_Entrada', 'E';
