-- Stand-in for the bank's data lake, part 003_contratos: the source tables that tabloncontratos.conf and the
-- ContratosDsl read (database datalake, the job's -s, which also holds the IFRS9 model tables, the job's -i) and the
-- parameters rows it reads (database staging, the job's -v). Rows of the source tables are inserted by each run or
-- test; the tables the DSL reads the newest partition of need one row by the load date.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.ods_contratos (fec_data int, idf_cto_ods string, cod_entidad string,
  cod_centro string, num_cuenta string, cod_producto string, cod_subprodu string, cod_divisa string, fec_alta_cto int,
  fec_vencimiento int, num_dia_demora int, cod_sis_origen string, cod_contenido string, plz_contractual int,
  imp_ini_mo decimal(18,2), imp_lim_credito_ml decimal(18,2), imp_disp_ml decimal(18,2), tabla_origen string,
  cod_met_amrt string, cod_tip_tasa string, cod_uni_fre_pago_int string, cod_uni_plz_amrt string,
  tasa_int decimal(9,4), tip_carga string) partitioned by (data_date_part string);
create table if not exists datalake.normaliz_productos (cod_producto string, cod_subprodu string,
  cod_aplicativo_fuente string, cod_producto_operac string, cod_subprodu_operac string)
  partitioned by (data_date_part string);
create table if not exists datalake.cotizacion (cod_divisa string, fec_cambio string, imp_cambio_fijo decimal(18,6))
  partitioned by (data_date_part string);
create table if not exists datalake.relacion_contrato_cliente (num_persona string, cod_entidad string,
  cal_participacion string, cod_sucursal string, num_cuenta string, cod_estado_cliente string, fec_baja string,
  cod_producto string, cod_subprodu string, fec_alta string) partitioned by (data_date_part string);
create table if not exists datalake.maestro_atributos (cod_producto string, cod_sis_origen string, tabla_origen string,
  atributos string) partitioned by (data_date_part string);
create table if not exists datalake.subproducto (cod_subprodu string, des_subprodu string) partitioned by (data_date_part string);
create table if not exists datalake.moria_abandonos (idf_cto_supra string, fec_abandono_con_seguimiento string,
  fec_abandono_total string) partitioned by (data_date_part string);
create table if not exists datalake.gestion_de_mora_tardia (idf_cto_supra string, cod_marca string, cod_submarca string,
  cod_estado string, imp_tot_ajuste_capital decimal(18,2), imp_total_impuesto decimal(18,2),
  imp_total_interes decimal(18,2), imp_interes_documentado decimal(18,2), imp_total_capital decimal(18,2),
  fec_castigo string) partitioned by (data_date_part string);
create table if not exists datalake.contratos_garra (idf_cto_supra string, dias_de_impago int, cod_reesctr string)
  partitioned by (data_date_part string);
create table if not exists datalake.contratos_refinanciados (idf_cto_supra string, esrefinanciado string,
  cod_entidad string, cod_centro string, num_cuenta string, cod_producto string, cod_subprodu string, cod_divisa string,
  cod_centrod string, num_contratd string, cod_productd string, cod_subprodd string, cod_divisad string,
  cod_reesctr string) partitioned by (data_date_part string);
create table if not exists datalake.garantia (idf_cto_supra string, cod_divisa_escritura string,
  imp_escritura decimal(18,2), cod_divisa string, imp_limite decimal(18,2)) partitioned by (data_date_part string);
create table if not exists datalake.marca_comite (num_persona string, cod_marca_subjetiva string, cod_submarca_subjetiva string)
  partitioned by (data_date_part string);
create table if not exists datalake.producto (cod_entidad string, cod_producto string, ind_producto_riesgo string,
  distribucion_productos string) partitioned by (data_date_part string);
create table if not exists datalake.contratos_adsf (num_persona string, cod_estado_situ_deudor string,
  idf_cto_supra string, imp_riesgo decimal(18,2),
  imp_prevision decimal(18,2), imp_deuda decimal(18,2), fec_sit_irregular string, fec_marca_submarca string,
  imp_adsf_cap decimal(18,2), imp_adsf_int_dev decimal(18,2), imp_adsf_int_doc decimal(18,2),
  imp_adsf_iva_pend_cob decimal(18,2), imp_adsf_seg decimal(18,2), imp_adsf_acdo_no_utlz decimal(18,2),
  imp_adsf_ajustes decimal(18,2)) partitioned by (data_date_part string);
create table if not exists datalake.contratos_deudores_adic (idf_cto_supra string, supra_source string)
  partitioned by (data_date_part string);
create table if not exists datalake.gestion_gastos_honorarios (idf_cto_supra string, imp_gastos_moria decimal(18,2))
  partitioned by (data_date_part string);
create table if not exists datalake.gestion_contratos_castigados (idf_cto_supra string,
  imp_total_canc_contrato decimal(18,2), imp_deuda_contable decimal(18,2), imp_total_contable decimal(18,2),
  imp_interes_cps decimal(18,2), imp_interes_mor decimal(18,2)) partitioned by (data_date_part string);
create table if not exists datalake.ifrs9_tarjetas_saldos_amex (cod_centro string, num_cuenta string,
  cod_producto string, cod_subprodu string, cod_divisa string, cod_est_cta string, imp_lim_cpra_cuo decimal(18,2),
  cotiz_dolar decimal(18,6), imp_lim_compra decimal(18,2), imp_pago_min decimal(18,2))
  partitioned by (data_date_part string);
create table if not exists datalake.ifrs9_tarjetas_saldos_master like datalake.ifrs9_tarjetas_saldos_amex;
create table if not exists datalake.ifrs9_tarjetas_saldos_visa like datalake.ifrs9_tarjetas_saldos_amex;
create table if not exists datalake.personas_riesgo (num_persona string, vinculacion_del_cliente string,
  cod_atribuido_a_segmento_especial string) partitioned by (data_date_part string);
create table if not exists datalake.unidad_control (num_persona string, division string) partitioned by (data_date_part string);
create table if not exists datalake.marca_contingente (cod_producto string, cod_subprodu string, ind_contingente string)
  partitioned by (data_date_part string);
create table if not exists datalake.perfilesbp (idf_cto_supra string, cod_perfil_inversion string,
  ind_inversion_sin_perfilar string, ind_inversion_conservador string, ind_inversion_moderado string,
  ind_inversion_arriesgado string) partitioned by (data_date_part string);
create table if not exists datalake.scoring_admision (cod_centro string, num_solicitud string, fec_ingreso_sco string,
  num_persona string, cod_final_score string, nro_scorecard_omdm string, nro_scorecard_sw string)
  partitioned by (data_date_part string);
create table if not exists datalake.rel_solicitud_contrato (cod_entidad_solic string, cod_centro_solic string,
  fec_aa_propu string, num_solicitud string, cod_entidad string, cod_centro string, num_cuenta string,
  cod_producto string, cod_subprodu string, cod_relcontr string, timestamp_umo string) partitioned by (data_date_part string);
create table if not exists datalake.marcas_riesgo (idf_cto_supra string, situacion_bcra string, ind_subestandar string,
  coef_rating_ini decimal(9,4), ind_vigilancia_especial string, ind_mora_pcr09 string, ind_mora_pcr16 string,
  fec_entrada_mora_pcr09 string, fec_entrada_mora_pcr16 string, num_meses_mora_pcr09_lgd int,
  num_meses_mora_pcr16_lgd int, ind_cura_pcr09 string, ind_cura_pcr16 string, ind_default_pd_pcr09 string,
  ind_default_pd_pcr16 string, ind_redistrib_primas_genericas string, cod_destino_fondos string)
  partitioned by (data_date_part string);
create table if not exists datalake.marca_exclusion (idf_cto_supra string, supra_source string) partitioned by (data_date_part string);
create table if not exists datalake.vuelco_contratos (idf_cto_supra string, num_cuenta_vc string) partitioned by (data_date_part string);
create table if not exists datalake.detalle_contratos_contingente (idf_cto_supra string, nup_sujeto_rgo string)
  partitioned by (data_date_part string);
create table if not exists datalake.detalle_contratos_banktrade (idf_cto_supra string, nup_sujeto_rgo string)
  partitioned by (data_date_part string);
create table if not exists datalake.acuerdos_especiales (cod_entidad string, cod_centro string, num_cuenta string,
  cod_divisa string, imp_limite decimal(18,2), tasa_int decimal(9,4)) partitioned by (data_date_part string);
create table if not exists datalake.relacion_cierre_sucursal (cod_entidadd string, cod_centrod string, num_cuentad string,
  cod_productod string, cod_subprodd string, cod_divisad string, cod_entidad string, cod_centro string,
  num_cuenta string, cod_producto string, cod_subprodu string, cod_divisa string) partitioned by (data_date_part string);
create table if not exists datalake.calendario (fec_yyyymmdd string, fec_yyyy_mm_dd string,
  laborable_anterior_yyyymmdd string, laborable_mes_anterior_yyyymmdd string, cod_tip_festivo string, anio string,
  mes string, flag_laborable string) partitioned by (data_date_part string);
create table if not exists datalake.meses_inactividad_tarjeta (idf_cto_supra string, mes_inact_tdc int)
  partitioned by (data_date_part string);
create table if not exists datalake.pd_originacion (idf_cto_supra string, provision_amount decimal(18,2),
  pd_lt_ifrs9_temporal string, final_stage string) partitioned by (data_date_part string);
create table if not exists datalake.segmento_cliente (num_persona string, cod_cls_segmento string,
  cod_segmento_calculado string, cod_segmento_riesgo string, cod_subsegmento string, cod_segmento string)
  partitioned by (data_date_part string);
create table if not exists datalake.modellica_staging (idf_cto_ifrs string, provision_amount decimal(18,2),
  final_stage string, cod_sis_origen string, cod_especie string, cod_cartera string, sum_posi_non_neg_agrup double)
  partitioned by (data_date_part string);
create table if not exists datalake.modellica_expected_loss (idf_cto_ifrs string, portfolio_ifrs9 string,
  pd_lt_ifrs9_temporal_post_mod string, cod_sis_origen string, cod_especie string, cod_cartera string)
  partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_num_dias_relconcli_fin_mes', '5'
  union all select 'P_s_num_max_cierre_sucursales', '5'
  union all select '${P_s_Prestamos_Refinanciacion_STR}', "('40')"
  union all select '${P_s_Producto_Mora_STR}', "('41')"
  union all select '${P_s_Gestion_Y_Mora_STR}', "('41')"
  union all select '${P_s_Num_Cuenta_Recond}', '9'
  union all select '${P_s_Fallidos_STR}', "('FA')"
  union all select '${P_s_Marca_Mora_STR}', "('MO')"
  union all select '${P_s_Marca_Normal_STR}', "('NO')"
  union all select '${P_s_Provision_Especifica_STR}', "('PE')"
  union all select '${P_s_Subproducto_Saldos_Dudosos_STR}', "('SD')"
  union all select '${P_s_Tarjetas_STR}', "('06')"
  union all select '${P_s_Productos_Cuentas_STR}', "('01')"
  union all select 'P_s_Modellica_Modellica_Staging_Tablename', 'modellica_staging'
  union all select 'P_s_Modellica_Modellica_ExpectedLoss_Tablename', 'modellica_expected_loss';
