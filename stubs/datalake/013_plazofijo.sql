-- Stand-in for the bank's data lake, part 013_plazofijo: the source tables that tablonplazofijo.conf reads (database
-- datalake, the job's -s; tablon_clientes in the shape 002_clientes writes it) and the parameters rows it reads
-- (database staging, the job's -v). Rows of the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.plazo_fijo_cabecera (
  fec_proceso string, cod_sis_origen string, cod_entidad string, cod_sucursal string, cod_contrato string,
  nro_secuencia string, nro_sec_renovacion string, num_per_cliente string, cod_moneda string, cod_producto string,
  cod_subprodu string, fec_alta string, num_plazo string, cod_tip_tasa string, tasa string, cant_pag_ints_rest string,
  ind_ajus_tasa string, fec_prox_rep_tasa string, ind_ajus_cap string, fec_vto string, fec_liq_ajus_cap string,
  fec_precancel string, fec_prox_liq_ints string, base string, imp_capital decimal(15,2),
  imp_capital_inm decimal(15,2), cod_rub_cont_capital string, cod_rubro_cont_cap_inm string,
  imp_int_morig decimal(15,2), rub_cont_ints_pag_inm string, imp_ajus_cap_dev decimal(15,2),
  imp_ajus_cap_inm decimal(15,2), cod_rubro_cont_ajus_cap string, rub_cont_ajus_cap_inm string,
  imp_ints_dev decimal(15,2), imp_tot_ints_pag_inm decimal(15,2), cod_rubro_cont_ints_dev string, frec_repacto string,
  valor_tasa_base string, spread string, cod_tip_spread string, tasa_max string, tasa_min string,
  opcion_precan string, porc_fee_precan string, cod_cal_participacion string, cod_banca string)
  partitioned by (data_date_part string);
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
create table if not exists datalake.jerarquia_palm (aplicativo string, cod_producto string, tipo_tasa string,
  segmento_cliente string, id_gassets string, id_gassets_padre string) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_fx_spot (fec_precio string, cod_especie_ac string, precio_valor_especie double)
  partitioned by (data_date_part string);
create table if not exists datalake.plan_cuentas (cod_rubro string, nro_cuenta_regul string, tpo_plan string)
  partitioned by (data_date_part string);
create table if not exists datalake.plazo_fijo_flujo (fec_data string, aplicativo string, cod_entidad string,
  cod_sucursal string, cod_contrato string, nro_secuencia string, nro_sec_renovacion string, cod_moneda string,
  fec_pago_interes string, fec_precancel string, imp_interes decimal(15,2)) partitioned by (data_date_part string);
create table if not exists datalake.bucket_liquidez (desde int, hasta int, time_bucket string);
create table if not exists datalake.bucket_tasa (desde int, hasta int, time_bucket string);
create table if not exists datalake.parametros_liquidez (cod_moneda_garantizado string, importe_garantizado decimal(15,2))
  partitioned by (data_date_part string);
create table if not exists datalake.tasa_referencia (fec_vigencia string, cod_moneda string, ind_cap_ajustable string,
  tipo_dep string, plazo_desde int, plazo_hasta int, tasa_ref double) partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_factor_tasa_plazo', '1.3'
  union all select 'P_s_plazo', 'PF';
