-- Stand-in for the bank's data lake, part 015_plazofijodg: the source tables that tablonplazofijodg.conf reads
-- (database datalake, the job's -s; tablon_plazo_fijo in the shape 013_plazofijo writes it) and the parameters
-- rows it reads (database staging, the job's -v). Rows of the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.tablon_plazo_fijo (
  fec_data string, aplicativo string, cod_entidad string, cod_sucursal string, cod_contrato string,
  nro_secuencia string, nro_sec_renovacion string, cod_palm string, cod_palm_padre string,
  nup_titular_cotitular string, cod_moneda string, cod_moneda_alm string, cod_producto string,
  cod_subprodu string, fec_alta string, num_plazo string, tipo_tasa string, tasa string,
  cant_pag_ints_rest string, ind_ajus_tasa string, fec_prox_rep_tasa string, ind_ajus_cap string,
  fec_vencimiento string, fec_liq_ajus_cap string, fec_precancel string, fec_prox_liq_ints string, base string,
  imp_capital_morig decimal(15,2), cod_rubro_cap_morig string, imp_capital_mnac decimal(15,2),
  cod_rubro_cap_mnac string, imp_int_morig decimal(15,2), cod_rubro_int_morig string,
  imp_int_mnac decimal(15,2), cod_rubro_int_mnac string, imp_aju_cap decimal(15,2), cod_rubro_aju_cap string,
  imp_int_dev decimal(15,2), cod_rubro_int_dev string, frec_repacto string, valor_tasa_base string,
  spread string, tipo_spread string, tasa_max string, tasa_min string, opcion_precancel string,
  porc_fee_precancel string, validez string, fecha_cobro_pago string, banda_liq string, banda_tasa string,
  imp_int_repreciacion_mnac decimal(15,2), cod_banca string, cod_calidad_participacion string,
  num_titulares_cotitulares string, imp_tot_deposito_mnac decimal(15,2),
  imp_tot_depo_garanb_mnac decimal(15,2), ind_contrato_cubierto_sgd string, tasa_limite string,
  cod_motivo_no_cobertura string)
  partitioned by (data_date_part string) stored as parquet;
create table if not exists datalake.financiacion_garantias (nup_titular_cotitular string, cod_moneda string,
  cod_tip_persona string, cod_tipo_financiacion string, imp_total_garan_tipo_finan_mnac decimal(15,2),
  imp_total_garand_tipo_finan_mnac decimal(15,2)) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_fx_spot (fec_precio string, cod_especie_ac string, precio_valor_especie double)
  partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_Persona', 'F'
  union all select 'P_s_Tipo_Financiacion_Depositos', 'DEP';
