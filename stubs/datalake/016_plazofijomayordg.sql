-- Stand-in for the bank's data lake, part 016_plazofijomayordg: the source tables that tablonplazofijomayordg.conf reads
-- (database datalake, the job's -s) and the parameters rows it reads (database staging, the job's -v). Rows of the
-- source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.plazo_fijo_mayorista (
  fec_data string, aplicativo string, nup string, cod_entidad string, cod_sucursal string, num_operacion string,
  cod_moneda string, cod_tip_operacion string, fec_alta string, fec_vencimiento string, tipo_tasa string,
  fec_prox_rep_tasa string, fec_precancel string, tasa string, tasa_base string, cod_tasa_base string,
  coef_spread string, ind_ajuste_capital string, cod_moneda_alm string, imp_capital_morig decimal(15,2),
  cod_rubro_capital_morig string, imp_capital_mnac decimal(15,2), cod_rubro_capital_mnac string,
  imp_int_dev_morig decimal(15,2), cod_rubro_int_dev_morig string, imp_int_dev_mnac decimal(15,2),
  cod_rubro_int_dev_mnac string, imp_interes_morig decimal(15,2), imp_interes_mnac decimal(15,2),
  imp_aju_cap_morig decimal(15,2), cod_rubro_aju_cap_morig string, imp_aju_cap_mnac decimal(15,2),
  cod_rubro_aju_cap_mnac string, banda_liq string, banda_tasa string, imp_tot_deposito_mnac decimal(15,2),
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
