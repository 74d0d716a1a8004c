-- Stand-in for the bank's data lake, part 012_bam: the source tables that tablonoperacionesbam.conf reads
-- (database datalake, the job's -s) and the parameters rows it reads (database staging, the job's -v).
-- Rows of the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.operaciones_bam (interfaz string, fec_info string, cod_sis_origen string,
  cod_entidad string, cod_sucursal string, cod_operacion string, cod_dir_operacion string,
  ind_concertacion_liquidacion string, cod_pata_liq string, cod_tip_operacion string, cod_especie_sis_origen string,
  cod_especie_local string, num_cantidad_negociada double, cod_moneda_negociacion string, precio_especie_mneg double,
  imp_negociado double, precio_cotiza_mneg double, cod_cliente_sis_origen string, num_per_cliente string,
  fec_concertacion string, fec_vencimiento string, cod_cartera string, cod_portafolio_seg string,
  cod_operacion_referida string, ind_anulado_x_rojo string, fec_carga string, ind_pase string,
  cod_ubicacion_mercado string, coef_ratio_local double, cod_tip_instrumento string, cod_disponibilidad string,
  precio_liq double, num_cantidad_liq double, fec_liquidacion string, ind_alta_mod_canc string)
  partitioned by (data_date_part string);
create table if not exists datalake.asset_control_fx_spot (fec_precio string, cod_especie_ac string, precio_valor_especie double)
  partitioned by (data_date_part string);
create table if not exists datalake.cotizaciones_bcra (fec_info string, cod_especie string, imp_cotizacion_ars double)
  partitioned by (data_date_part string);
create table if not exists datalake.relacion_especie_portafolio (cod_especie_sam string, cod_cartera_sam string,
  fec_dato string, cod_portafolio string, ind_vigente string) partitioned by (data_date_part string);
create table if not exists datalake.tipo_operaciones (codigo_tipo_op string, tipo_negocio string)
  partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select '${P_s_Codigo_Operacion_STR}', "('COMPRA','SUSCRIPCION')"
  union all select '${P_s_Modificacion_Operaciones_STR}', "('M')"
  union all select '${P_s_Cancelacion_Operaciones_STR}', "('C')"
  union all select 'P_s_Codigo_Entrada', 'E'
  union all select 'P_s_Codigo_Salida', 'S'
  union all select 'P_s_Tipo_Instrumento_Bonos', 'BON'
  union all select 'P_s_Tipo_Instrumento_Monedas', 'MON'
  union all select 'P_s_Tipo_Instrumento_Acciones', 'ACC'
  union all select 'P_s_TipoNegocio_FI', 'FI'
  union all select 'P_s_TipoNegocio_FX', 'FX'
  union all select 'P_s_TipoNegocio_RV', 'RV';
