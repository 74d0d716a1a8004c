-- Stand-in for the bank's data lake, part 005_cuentasdg: the source tables that tabloncuentasdg.conf reads (database
-- datalake, the job's -s) and the parameters rows it reads (database staging, the job's -v). Rows of the source
-- tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.cuentas (
  fec_data string, aplicativo string, cod_entidad string, cod_sucursal string, num_cuenta string,
  cod_producto string, cod_subprodu string, tipo_cuenta string, cod_moneda string, cod_moneda_alm string,
  nup_titular_principal string, nup_titular_cotitular string, tipo_saldo string, tasa string,
  imp_saldo_morig decimal(15,2), cod_rubro_cap_morig string, imp_saldo_mnac decimal(15,2),
  cod_rubro_cap_mnac string, fec_int_acr string, int_acr_morig decimal(15,2), cod_rubro_int_acr_morig string,
  int_acr_mnac decimal(15,2), cod_rubro_int_acr_mnac string, fec_int_deu string, int_deu_morig decimal(15,2),
  cod_rubro_int_deu_morig string, int_deu_mnac decimal(15,2), cod_rubro_int_deu_mnac string, cod_sector string,
  desc_sector string, marca_vinculado string, marca_mipyme string, marca_piryp string, marca_cta_sueldo string,
  cod_banca string, cod_palm string, cod_palm_padre string, num_titulares_cotitulares string,
  imp_tot_deposito_mnac decimal(15,2), imp_tot_depo_garanb_mnac decimal(15,2), ind_contrato_cubierto_sgd string,
  tasa_limite string, cod_motivo_no_cobertura string)
  partitioned by (data_date_part string) stored as parquet;
create table if not exists datalake.altair_domiciliaciones (cod_entidad string, cod_sucursal string, num_cuenta string)
  partitioned by (data_date_part string);
create table if not exists datalake.financiacion_garantias (nup_titular_cotitular string, cod_moneda string,
  cod_tip_persona string, cod_tipo_financiacion string, imp_total_garan_tipo_finan_mnac decimal(15,2),
  imp_total_garand_tipo_finan_mnac decimal(15,2)) partitioned by (data_date_part string);
create table if not exists datalake.asset_control_fx_spot (fec_precio string, cod_especie_ac string, precio_valor_especie double)
  partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_Persona', 'F'
  union all select 'P_s_Tipo_Financiacion_Depositos', 'DEP';
