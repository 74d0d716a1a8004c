-- Stand-in for the bank's data lake, part 008_empleadoformacion: the source tables that tablonempleadoformacion.conf
-- reads (database datalake, the job's -s) and the parameters table it reads (database staging, the job's -v; the part
-- reads no parameter row). Rows of the source tables are inserted by each run or test.
create database if not exists datalake;
create database if not exists staging;
create table if not exists datalake.nomina_empleados (num_persona string, ind_empleado string, cod_legajo string,
  cod_puesto string) partitioned by (data_date_part string);
create table if not exists datalake.cursos (num_legajo string, formacion string, plan string, id_curso string,
  cod_puesto string) partitioned by (data_date_part string);
create table if not exists datalake.puesto_por_planes (plan string, desc_puesto string) partitioned by (data_date_part string);
create table if not exists datalake.cursos_por_planes (plan string, id_curso string, formacion string)
  partitioned by (data_date_part string);
create table if not exists datalake.cursos_estado (id_curso string, num_legajo string, estado string,
  fec_finalizacion_curso string) partitioned by (data_date_part string);
create table if not exists staging.parameters (clave string, valor string);
