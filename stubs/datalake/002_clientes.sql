-- Stand-in for the bank's data lake, part 002_clientes: the source tables that tablonclientes.conf reads
-- (database datalake, the job's -s) and the parameters rows it reads (database staging, the job's -v).
-- Rows of the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.persona (fec_data string, idf_pers_ods string, cod_entidad string, num_persona string,
  cod_tip_persona string, nom_nombre string, nom_apellido_1 string, nom_apellido_2 string, cod_pais string,
  cod_actividad string, cod_tip_documento string, num_documento string, cod_sector string, ind_intragrupo string,
  fec_movimiento string, fec_ingreso string) partitioned by (data_date_part string);
create table if not exists datalake.personas_adic_fisicas (num_persona string, cod_entidad string, cod_ramo string)
  partitioned by (data_date_part string);
create table if not exists datalake.segmento_cliente (num_persona string, cod_cls_segmento string,
  cod_segmento_calculado string, cod_segmento_riesgo string, cod_subsegmento string, cod_segmento string)
  partitioned by (data_date_part string);
create table if not exists datalake.personas (num_persona string, fec_nacimiento_previo string, inicio_actividad string,
  condicion_cliente string) partitioned by (data_date_part string);
create table if not exists datalake.valoracion_cliente (num_persona string, val_cliente string) partitioned by (data_date_part string);
create table if not exists datalake.marca_comite (num_persona string, cod_marca_subjetiva string, cod_submarca_subjetiva string)
  partitioned by (data_date_part string);
create table if not exists datalake.personas_comp_fisicas (num_persona string, cod_tip_empresa_empleadora string,
  imp_facturacion_anual string) partitioned by (data_date_part string);
create table if not exists datalake.relacion_contrato_cliente (num_persona string, cod_entidad string,
  cal_participacion string, cod_sucursal string, num_cuenta string, cod_estado_cliente string, fec_baja string,
  cod_producto string, cod_subprodu string, fec_alta string) partitioned by (data_date_part string);
create table if not exists datalake.personas_valor_rgo (num_persona string, cod_entidad string, indicador string, valido string)
  partitioned by (data_date_part string);
create table if not exists datalake.grado_feve (num_persona string, cod_grado_feve string) partitioned by (data_date_part string);
create table if not exists datalake.clientes_fatca (num_persona string, ind_afectado_por_normativa_fatca string)
  partitioned by (data_date_part string);
create table if not exists datalake.clientes_fatca_documentacion (num_persona string, ind_indicios_us_person string,
  cod_estado_de_documentacion_us_person string, fec_sol_documentacion_us_person string,
  cod_solicitud_documentacion_us_person string) partitioned by (data_date_part string);
create table if not exists datalake.entidades_credito (cod_nup_entidades_credito string) partitioned by (data_date_part string);
create table if not exists datalake.nomina_empleados (num_persona string, ind_empleado string, cod_legajo string,
  cod_puesto string) partitioned by (data_date_part string);
create table if not exists datalake.rating_aqua_nilo (num_persona string, coef_rating string) partitioned by (data_date_part string);
create table if not exists datalake.mipyme_bcra (num_persona string, ind_mipyme string) partitioned by (data_date_part string);
create table if not exists datalake.score_comportamiento (num_persona string, score_comp string, tipo_score_comp string,
  fecha_score_comp string) partitioned by (data_date_part string);
create table if not exists datalake.mapa_seguimiento (num_persona string, cod_mapa_seguimiento string) partitioned by (data_date_part string);
create table if not exists datalake.marca_ex_pas (num_persona string, cod_ex_pas string) partitioned by (data_date_part string);
create table if not exists datalake.rating_sge (num_persona string, coef_rating_empresa string) partitioned by (data_date_part string);
create table if not exists datalake.relacion_persona_grupo_economico (num_persona string, cod_grupo_economico string)
  partitioned by (data_date_part string);
create table if not exists datalake.contratos_adsf (num_persona string, cod_estado_situ_deudor string,
  idf_cto_supra string, imp_riesgo decimal(18,2),
  imp_prevision decimal(18,2), imp_deuda decimal(18,2), fec_sit_irregular string, fec_marca_submarca string,
  imp_adsf_cap decimal(18,2), imp_adsf_int_dev decimal(18,2), imp_adsf_int_doc decimal(18,2),
  imp_adsf_iva_pend_cob decimal(18,2), imp_adsf_seg decimal(18,2), imp_adsf_acdo_no_utlz decimal(18,2),
  imp_adsf_ajustes decimal(18,2)) partitioned by (data_date_part string);
create table if not exists datalake.unidad_control (num_persona string, division string) partitioned by (data_date_part string);
create table if not exists datalake.cliente_actividad_afip (cod_entidad string, num_persona string, cod_afip string)
  partitioned by (data_date_part string);
create table if not exists datalake.calendario (fec_yyyymmdd string, fec_yyyy_mm_dd string,
  laborable_anterior_yyyymmdd string, laborable_mes_anterior_yyyymmdd string, cod_tip_festivo string, anio string,
  mes string, flag_laborable string) partitioned by (data_date_part string);
create table if not exists staging.parameters_sector_economico (cod_sector_economico string, value string);
create table if not exists staging.parameters (clave string, valor string);
insert into table staging.parameters
  select 'P_s_Persona_Fisica', 'F'
  union all select 'P_s_Participacion', 'TIT'
  union all select 'P_s_Indicador_Riesgo', 'A,M,B'
  union all select 'P_s_Indicador_Riesgo_Alto', 'A'
  union all select 'P_s_Indicador_Riesgo_Medio', 'M'
  union all select 'P_s_Indicador_Riesgo_Bajo', 'B';
