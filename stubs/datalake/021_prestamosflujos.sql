-- Stand-in for the bank's data lake, part 021_prestamosflujos: the source tables that tablonprestamosflujos.conf reads
-- (database datalake, the job's -s; prestamos as 020_prestamos reads it, tablon_clientes as 002_clientes writes it)
-- and the parameters rows it reads (database staging, the job's -v). Rows of the source tables are inserted by each
-- run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.prestamos_cuotas (fec_data string, cod_entidad string, cod_sucursal string,
  num_cuenta string, num_recibo int, fec_vencimiento string, cod_estado string, imp_capital_morig double,
  imp_interes_morig double, imp_aju_cap_vencido double) partitioned by (data_date_part string);
create table if not exists datalake.prestamos (fec_data string, aplicativo string, cod_entidad string, cod_sucursal string,
  num_cuenta string, cod_divisa string, ind_indexado string, tipo_cambio double, cod_tip_producto string,
  cod_producto string, cod_subprodu string, tipo_tasa string, tasa double, num_plazo string, tipo_amortizacion string,
  tipo_coeficiente string, fec_prox_rep_tasa string, opcion_precancel string, num_cant_dia_cuota_min string,
  ind_facturado string, imp_capital_morig double, imp_aju_cap double, cod_rubro_aju_cap string, imp_int_dev double,
  cod_rubro_int_dev string, cod_rubro_aju_cap_dev string, porc_ajuste_cap double, porc_capital_orig_resid double)
  partitioned by (data_date_part string);
create table if not exists datalake.prestamos_alm (fec_data string, cod_entidad string, cod_sucursal string,
  num_cuenta string, tip_producto string, nup string, cod_rubro_cap_morig string, cod_rubro_int_doc_ven string,
  cod_rubro_int_doc string, cod_rubro_int_ven string, cod_rubro_aju_cap_ven string) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_fx_spot (fec_precio string, cod_especie_ac string, precio_valor_especie double)
  partitioned by (data_date_part string);
create table if not exists datalake.plan_cuentas (cod_rubro string, nro_cuenta_regul string, tpo_plan string)
  partitioned by (data_date_part string);
create table if not exists datalake.jerarquia_palm (aplicativo string, cod_producto string, tipo_tasa string,
  segmento_cliente string, id_gassets string, id_gassets_padre string) partitioned by (data_date_part string);
create table if not exists datalake.tablon_clientes (fec_data string, idf_pers_ods string,
  cod_entidad string, cod_tip_persona string, num_persona string, nombre_persona string, fec_nacimiento string,
  cod_pais string, val_cliente string, grado_feve string, fec_movimiento string, cod_segmento_calculado string,
  cod_segmento_riesgo string, cod_clase_segmento string, cod_subsegmento string, cod_tip_empresa_empleadora string,
  cod_ramo_empresa string, cod_actividad string, cod_marca_subjetiva string, cod_submarca_subjetiva string,
  imp_facturacion_anual string, cod_segmento string, condicion_del_cliente string, ind_titular string,
  ind_valoracion string, valor_ind_rgo string, ind_cliente_rgo string, ind_cliente_rgo_alto string,
  ind_cliente_rgo_medio string, ind_cliente_rgo_bajo string, cod_sector_economico string,
  ind_afectado_por_normativa_fatca string, cod_estado_de_documentacion_us_person string,
  fec_sol_documentacion_us_person string, ind_empleado string, ind_indicios_us_person string,
  cod_solicitud_documentacion_us_person string, coef_rating string, ind_intragrupo string, cod_sector string,
  ind_mipyme string, cod_tip_documento string, num_documento string, cod_segmento_corporativo string, score_comp string,
  tipo_score_comp string, fecha_score_comp string, cod_mapa_seguimiento string, cod_ex_pas string,
  coef_rating_empresa string, cod_grupo_economico string, cod_estado_situ_deudor string, uc_division string,
  fec_ingreso string, cod_afip string) partitioned by (data_date_part string) stored as parquet;
create table if not exists datalake.bucket_liquidez (desde int, hasta int, time_bucket string);
create table if not exists datalake.bucket_tasa (desde int, hasta int, time_bucket string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_tipo_tasa_variable', 'V'
  union all select 'P_s_Codigo_Divisa', 'ARS'
  union all select 'P_s_divisa_extranjera', 'USD'
  union all select 'P_s_codigo_palm_GDEFLTS', 'GDEFLTS'
  union all select 'P_s_cod_palm_GDEFOVS', 'GDEFOVS';
