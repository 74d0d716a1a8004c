-- Stand-in for the bank's data lake, part 006_derivados: the source tables that tablonderivados.conf reads (database
-- datalake, the job's -s) and the parameters rows it reads (database staging, the job's -v). Rows of the source tables
-- are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.derivados_ndf (fec_dato string, fec_info string, cod_sis_origen string,
  cod_entidad string, cod_sucursal string, cod_operacion string, cod_operacion_actual string, cod_cartera string,
  interfaz string, cod_tip_operacion_previo string, cod_dir_operacion_previo string, cod_moneda string,
  imp_capital_mda_ext double, imp_capital_mda_local double, fec_concertacion string, fec_vencimiento string,
  precio_actual_ndf double, precio_futuro_ndf double) partitioned by (data_date_part string);
create table if not exists datalake.derivados_swap (cod_pata int, fec_dato string, fec_info string, cod_sis_origen string,
  cod_entidad string, cod_sucursal string, cod_operacion string, cod_operacion_actual string, cod_cartera string,
  cod_tip_operacion_previo string, cod_dir_operacion_previo string, fec_concertacion string, fec_vencimiento string,
  cod_moneda string, imp_nocional_original double, imp_nocional_residual double, cod_tip_tasa string, porc_tasa double,
  cod_tasa_base string, porc_tasa_base double, cod_tip_spread string, coef_spread double)
  partitioned by (data_date_part string);
create table if not exists datalake.asset_control_fx_spot (fec_precio string, cod_especie_ac string, precio_valor_especie double)
  partitioned by (data_date_part string);
create table if not exists datalake.relacion_especie_alias_precio (fec_data string, cod_sis_origen string, cod_especie string,
  cod_especie_ac string, cod_especie_aire string, cod_tip_instrumento string, precio_mercado string)
  partitioned by (data_date_part string);
create table if not exists datalake.relacion_derivado_portafolio (cod_tip_operacion string, cod_cartera string,
  cod_mercado string, cod_dir_operacion string, fec_dato string, cod_portafolio_derivado string)
  partitioned by (data_date_part string);
create table if not exists datalake.derivados_mtm_rfx_mae (fec_info string, cod_operacion string, cod_dir_operacion string,
  imp_npv_bco double, imp_npv_cli double) partitioned by (data_date_part string);
create table if not exists datalake.derivados_mtm_ndf (fec_info string, cod_operacion string, cod_dir_operacion string,
  imp_npv_bco double, imp_npv_cli double) partitioned by (data_date_part string);
create table if not exists datalake.derivados_mtm_ccs (fec_info string, cod_operacion string, cod_dir_operacion string,
  imp_npv_bco double, imp_npv_cli double) partitioned by (data_date_part string);
create table if not exists datalake.derivados_mtm_irs (fec_info string, cod_operacion string, cod_dir_operacion string,
  imp_npv_bco double, imp_npv_cli double) partitioned by (data_date_part string);
create table if not exists datalake.derivados_resultados (fec_info string, cod_operacion_actual string,
  imp_pastcash_actual double, imp_futurecash_actual double) partitioned by (data_date_part string);
create table if not exists datalake.derivados_financing (fec_info string, cod_operacion_actual string,
  imp_financing_act double) partitioned by (data_date_part string);
create table if not exists datalake.calendario_mercado (fec_info string, coef_factor_acumulado double,
  coef_factor_indexacion_especies double, coef_factor_acumulado_especies_alco_mnac double,
  coef_factor_acumulado_especies_alco_mext double, coef_factor_indexacion_especies_alco_mnac double,
  coef_factor_indexacion_especies_alco_mext double, coef_tasa_carry_full double, coef_tasa_alco_especies_mnac double,
  coef_tasa_alco_especies_mext double) partitioned by (data_date_part string);
create table if not exists datalake.relacion_derivado_curva (cod_tip_operacion string, cod_divisa string,
  cod_curva_descuento string);
create table if not exists datalake.relacion_derivado_curva_descuento (cod_tip_derivado string, cod_divisa string,
  fec_dato_curva string, v_curva string);
create table if not exists datalake.asset_control_curves (fec_curva string, cod_especie_aire string, valor decimal(18,8))
  partitioned by (data_date_part string);
create table if not exists datalake.asset_control_manual_curves (fec_curva string, cod_especie_aire string,
  valor decimal(18,8), supra_source string) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_futures_rfx (fec_precio string, fec_vencimiento string,
  precio_valor_especie double) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_futures_mae (fec_precio string, fec_vencimiento string,
  precio_valor_especie double) partitioned by (data_date_part string);
create table if not exists datalake.calendario (fec_yyyymmdd string, fec_yyyy_mm_dd string,
  laborable_anterior_yyyymmdd string, laborable_mes_anterior_yyyymmdd string, cod_tip_festivo string, anio string,
  mes string, flag_laborable string) partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_Codigo_Operacion', 'COMPRA'
  union all select 'P_s_Codigo_Venta', 'VENTA'
  union all select 'P_s_Codigo_Entrada', 'E'
  union all select 'P_s_Codigo_Salida', 'S'
  union all select 'P_s_Codigo_Divisa', 'ARS'
  union all select 'P_s_Moneda_USD', 'USD'
  union all select 'P_s_Identificacion_NDF', 'NDF'
  union all select 'P_s_Cod_Dir_Operacion_buy', 'B'
  union all select 'P_s_Cod_Dir_Operacion_sale', 'S'
  union all select 'P_s_Cod_Tip_Operacion_mae', 'MAE'
  union all select 'P_s_cod_mercado_ROFEX', 'RFX'
  union all select 'P_s_cod_mercado_MAE', 'MAE'
  union all select 'P_s_Tipos_Operacion', 'CCS,IRS'
  union all select 'P_s_Sis_origen_MGBO', 'MGBO'
  union all select 'P_s_Tipo_instrumento_Derivados', 'DER';
