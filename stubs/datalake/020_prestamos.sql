-- Stand-in for the bank's data lake, part 020_prestamos: the source tables that tablonprestamos.conf reads
-- (database datalake, the job's -s) and the parameters rows it reads (database staging, the job's -v).
-- Rows of the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.prestamos (fec_data string, aplicativo string, cod_entidad string, cod_sucursal string,
  num_cuenta string, cod_divisa string, ind_indexado string, tipo_cambio double, cod_tip_producto string,
  cod_producto string, cod_subprodu string, tipo_tasa string, tasa double, num_plazo string, tipo_amortizacion string,
  tipo_coeficiente string, fec_prox_rep_tasa string, opcion_precancel string, num_cant_dia_cuota_min string,
  ind_facturado string, imp_capital_morig double, imp_aju_cap double, cod_rubro_aju_cap string, imp_int_dev double,
  cod_rubro_int_dev string, cod_rubro_aju_cap_dev string, porc_ajuste_cap double, porc_capital_orig_resid double)
  partitioned by (data_date_part string);
create table if not exists datalake.prestamos_adic (cod_entidad string, cod_sucursal string, num_cuenta string,
  cod_conli string, cod_destino_fondos string, desc_destino_fondos string, cod_tip_propieda_hip string)
  partitioned by (data_date_part string);
create table if not exists datalake.relacion_contrato_cliente (num_persona string, cod_entidad string,
  cal_participacion string, cod_sucursal string, num_cuenta string, cod_estado_cliente string, fec_baja string,
  cod_producto string, cod_subprodu string, fec_alta string) partitioned by (data_date_part string);
create table if not exists datalake.garantias (cod_entidad string, cod_sucursal string, num_cuenta string, imp_garantia double)
  partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_Codigo_Divisa', 'ARS'
  union all select 'P_s_divisa_nacional', 'ARS'
  union all select 'P_s_divisa_extranjera', 'USD'
  union all select 'P_s_divisa_peso_indexado', 'UVA'
  union all select 'P_s_codconli', 'CAP'
  union all select 'P_s_Participacion', 'TIT'
  union all select 'P_s_Estado_Cliente', 'A'
  union all select 'P_s_Estado_cliente_baja', 'B';
