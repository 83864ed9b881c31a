-- The ASE stand-in's tables (stubs/AseServer.java): the columns that the Sybase tests read.
create table ase_server (version varchar(255));
insert into ase_server values ('Adaptive Server Enterprise/16.0 SP03/P/x86_64/Linux/ase160sp03/64-bit');
create alias db_name for 'AseServer.dbName';
create table sysdatabases (dbid int, name varchar(30));
create table sysconfigures (config int, name varchar(255));
create table syscurconfigs (config int, value int);
create table syscharsets (id int, name varchar(30));
create table syslisteners (net_type varchar(32), address_info varchar(255));
create table monLicense (LogicalID varchar(30), MemberID varchar(30), KeyName varchar(255), KeyDescription varchar(255),
	Publisher varchar(255), LicenseType varchar(30), Version varchar(30), Attributes varchar(255), AttributeValues varchar(255),
	EnableDate varchar(30), EndDate varchar(30), AdditionalInfo varchar(255));
create table monDeviceIO (LogicalName varchar(30), PhysicalName varchar(255), Reads int, APFReads int, Writes int,
	DevSemaphoreRequests int, DevSemaphoreWaits int, IOTime int);
create table monErrorLog (SPID int, KPID int, EngineNumber int, ErrorNumber int, Severity int, State int, Time datetime,
	ErrorMessage varchar(512));
create table monDeadLock (DeadlockID int, VictimKPID int, ResolveTime datetime, ObjectDBID int, ObjectName varchar(255),
	RowNumber int, HeldSPID int, HeldKPID int, HeldUserName varchar(30), HeldCommand varchar(30), HeldLockType varchar(20),
	WaitSPID int, WaitKPID int, WaitUserName varchar(30), WaitTime int, WaitLockType varchar(20));
create table monOpenDatabases (DBID int, DBName varchar(30));
create table monProcessStatement (SPID int, KPID int, DBID int, BatchID int, ProcedureID int, StartTime datetime, WaitTime int);
create table monProcessLookup (SPID int, KPID int, Login varchar(30), Application varchar(30), ClientHost varchar(30),
	ClientIP varchar(64), ClientOSPID varchar(30));
create table monSysSQLText (SPID int, KPID int, BatchID int, SQLText varchar(255));
create table monSysStatement (DBID int, BatchID int, ProcedureID int, CpuTime int, LogicalReads int, PhysicalReads int,
	PagesModified int, WaitTime int);
