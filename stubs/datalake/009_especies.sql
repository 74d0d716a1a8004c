-- Stand-in for the bank's data lake, part 009_especies: the source tables that tablonespecies.conf and the EspeciesDsl
-- read (database datalake, the job's -s, which also holds the IFRS9 model tables, the job's -i) and the parameters
-- rows it reads (database staging, the job's -v). Rows of the source tables are inserted by each run or test; the
-- calendar needs the working days of the load month and of the month before, and the first one of the year.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.calendario (fec_yyyymmdd string, fec_yyyy_mm_dd string,
  laborable_anterior_yyyymmdd string, laborable_mes_anterior_yyyymmdd string, cod_tip_festivo string, anio string,
  mes string, flag_laborable string) partitioned by (data_date_part string);
create table if not exists datalake.posiciones_bonos (fec_info string, cod_sis_origen string, cod_especie string,
  cod_cartera string, cod_disponibilidad string, cod_entidad string, num_posicion_inicial double,
  num_posicion_final double, data_date string) partitioned by (data_date_part string);
create table if not exists datalake.posiciones_rv like datalake.posiciones_bonos;
create table if not exists datalake.cubo_bam_concertacion (fec_concertacion string, cod_sis_origen string,
  cod_especie string, cod_cartera string, cod_disponibilidad string, precio_compra double, precio_venta double,
  num_cantidad_comprada double, num_cantidad_vendida double) partitioned by (data_date_part string);
create table if not exists datalake.cubo_bam_liquidacion (fec_liquidacion string, cod_sis_origen string,
  cod_especie string, cod_cartera string, cod_disponibilidad string, precio_compra double, precio_venta double,
  num_cantidad_comprada_liq double, num_cantidad_vendida_liq double, num_posicion_inicial_liq double,
  num_posicion_final_liq double) partitioned by (data_date_part string);
create table if not exists datalake.especies_sam (fec_info string, cod_especie string, num_dias_anio string,
  num_dia_mes string, cod_tip_flujo string, cod_moneda_emision string, cod_moneda_pago string,
  fec_inicio_emision string, fec_vencimiento string, cod_especie_mae string, tip_emisor string, cod_emisor string)
  partitioned by (data_date_part string);
create table if not exists datalake.especies_sam_rv (fec_info string, cod_sis_origen string, cod_especie string,
  cod_tip_instrumento string) partitioned by (data_date_part string);
create table if not exists datalake.relacion_especie_alias_precio (fec_data string, cod_sis_origen string, cod_especie string,
  cod_especie_ac string, cod_especie_aire string, cod_tip_instrumento string, precio_mercado string)
  partitioned by (data_date_part string);
create table if not exists datalake.relacion_especie_portafolio (cod_especie_sam string, cod_cartera_sam string,
  fec_dato string, cod_portafolio string, ind_vigente string) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_fx_spot (fec_precio string, cod_especie_ac string, precio_valor_especie double)
  partitioned by (data_date_part string);
create table if not exists datalake.calendario_mercado (fec_info string, coef_factor_acumulado double,
  coef_factor_indexacion_especies double, coef_factor_acumulado_especies_alco_mnac double,
  coef_factor_acumulado_especies_alco_mext double, coef_factor_indexacion_especies_alco_mnac double,
  coef_factor_indexacion_especies_alco_mext double, coef_tasa_carry_full double, coef_tasa_alco_especies_mnac double,
  coef_tasa_alco_especies_mext double) partitioned by (data_date_part string);
create table if not exists datalake.precios_devengados_bonos (fec_dato string, cod_especie_sam string,
  precio_devengado double) partitioned by (data_date_part string);
create table if not exists datalake.cupones_bonos (fec_cupon string, fec_liquidacion string, cod_sis_origen string,
  cod_especie string, cod_cartera string, cod_portafolio string, cod_disponibilidad string, imp_cupon double)
  partitioned by (data_date_part string);
create table if not exists datalake.pd_originacion_bonos (fec_info string, cod_sis_origen string, cod_especie string,
  cod_cartera string, cod_disponibilidad string, pd_lt_ifrs9_temporal string) partitioned by (data_date_part string);
create table if not exists datalake.modellica_staging (idf_cto_ifrs string, provision_amount decimal(18,2),
  final_stage string, cod_sis_origen string, cod_especie string, cod_cartera string, sum_posi_non_neg_agrup double)
  partitioned by (data_date_part string);
create table if not exists datalake.modellica_expected_loss (idf_cto_ifrs string, portfolio_ifrs9 string,
  pd_lt_ifrs9_temporal_post_mod string, cod_sis_origen string, cod_especie string, cod_cartera string)
  partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_Origen_Especies', 'SAM'
  union all select 'P_s_Especie_Spot', 'CER-ARS-SPOT'
  union all select 'P_s_Especie_Spot_Bimoneda', 'FX-USDARS-SPOT'
  union all select 'P_s_Sis_Origen_Operaciones', 'MESAB'
  union all select 'P_s_Portafolio_Acciones', 'ACCIONES'
  union all select 'P_s_Base_365', '365'
  union all select 'P_s_Base_360', '360'
  union all select 'P_s_Base_REA', 'REA'
  union all select '${P_s_tipos_especie_sab_acciones_STR}', "('ACC')"
  union all select '${P_s_tipos_especie_sab_bonos_STR}', "('BON')"
  union all select '${P_s_tipos_especie_sab_monedas_STR}', "('MON','FCI')"
  union all select 'P_s_Cartera', 'TRD'
  union all select 'P_s_Cartera_ERR', 'ERR'
  union all select 'P_s_Cartera_Alco', 'ALC'
  union all select 'P_s_Cartera_INV', 'INV'
  union all select 'P_s_Codigo_Divisa', 'ARS'
  union all select 'P_s_Meses_Vigencia_PD', '12'
  union all select 'P_s_num_dias_cubo_bam_mes_siguiente', '0'
  union all select 'P_s_Modellica_Modellica_Staging_Tablename', 'modellica_staging'
  union all select 'P_s_Modellica_Modellica_ExpectedLoss_Tablename', 'modellica_expected_loss';
