-- Tables of a project database (an SQLite file under files/projects/).
-- The app creates no tables: a project file brings them. The V_* views are created by the app on
-- every open (string resource create_db_views in res/values/sql.xml).
-- Declared types only from the set LocalFeatureProvider.getClassBySQLiteTypename maps
-- (TEXT, LONG, BIGINT, INTEGER, SMALLINT, TINYINT, FLOAT, REAL, DOUBLE, NUMERIC, GEOMETRY, DATE,
-- TIMESTAMP, BLOB). Every table read as features has Guid and RecordState (0 active, 1 deleted,
-- 2 felled, 3 parent felled). Dates are text "yyyy-MM-dd HH:mm:ss" or epoch milliseconds.

CREATE TABLE D_Project (
  Guid TEXT PRIMARY KEY, Name TEXT, Description TEXT, Comments TEXT, County TEXT, Elevation REAL,
  CreatedDate DATE, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

-- Guid = D_Project.Guid; MapSettings = XML with the shape layers of the map
CREATE TABLE D_ProjectSettings (
  Guid TEXT PRIMARY KEY, MapSettings TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

-- level kinds of a project, Depth 1 = top level
CREATE TABLE D_LevelSettings (
  Guid TEXT PRIMARY KEY, Name TEXT NOT NULL, Depth INTEGER, ProjectSettingsGuid TEXT,
  RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

CREATE TABLE D_Level (
  Guid TEXT PRIMARY KEY, Name TEXT, Comments TEXT, ParentGuid TEXT, LevelSettingsGuid TEXT,
  ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

CREATE TABLE L_PlantSpecies (
  Guid TEXT PRIMARY KEY, LocalizedName TEXT, BotanicalName TEXT, ProjectGuid TEXT,
  RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

CREATE TABLE L_Pathogen (
  Guid TEXT PRIMARY KEY DEFAULT (lower(hex(randomblob(16)))), LocalizedName TEXT, ScientificName TEXT,
  Description TEXT, active INTEGER, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

CREATE TABLE L_PathogenLocation (Guid TEXT PRIMARY KEY, Description TEXT, Code TEXT, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);
CREATE TABLE L_PathogenDirection (Guid TEXT PRIMARY KEY, Description TEXT, Code TEXT, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);
CREATE TABLE L_PathogenImpact (Guid TEXT PRIMARY KEY, Description TEXT, Code TEXT, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);
CREATE TABLE L_TreeSite (Guid TEXT PRIMARY KEY, Description TEXT, Code TEXT, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);
CREATE TABLE L_Compaction (Guid TEXT PRIMARY KEY, Description TEXT, Code TEXT, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);
CREATE TABLE L_SurfaceSealing (Guid TEXT PRIMARY KEY, Description TEXT, Code TEXT, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);
CREATE TABLE L_DamageDegree (Guid TEXT PRIMARY KEY, Description TEXT, Code TEXT, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);
CREATE TABLE L_Longevity (Guid TEXT PRIMARY KEY, Description TEXT, Code TEXT, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);
CREATE TABLE L_AgeClass (Guid TEXT PRIMARY KEY, Description TEXT, Code TEXT, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

CREATE TABLE L_InspectionCycle (
  Guid TEXT PRIMARY KEY, Months INTEGER, Description TEXT, ProjectGuid TEXT,
  RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

-- measure types; Code 88... = measure of a tree group
CREATE TABLE L_Technology (
  Guid TEXT PRIMARY KEY, Code TEXT, ShortDescription TEXT, LongDescription TEXT, ForTree INTEGER,
  ForTreeGroup INTEGER, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

CREATE TABLE L_Priority (
  Guid TEXT PRIMARY KEY, Code INTEGER, Description TEXT, Months INTEGER, ProjectGuid TEXT,
  RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

CREATE TABLE L_Worker (
  Guid TEXT PRIMARY KEY, Name TEXT, ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

CREATE TABLE L_Contractor (
  Guid TEXT PRIMARY KEY, Name TEXT, RepresentativeName TEXT, OwnerName TEXT, Comments TEXT,
  ProjectGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

-- trees (Type 0) and tree groups (Type 1). InspectionCycleGuid holds an L_InspectionCycle Guid.
-- GroupGeometry is the hex WKB text of the group polygon (a GEOMETRY type would parse the text as WKB).
CREATE TABLE D_InventoryItem (
  Guid TEXT PRIMARY KEY DEFAULT (lower(hex(randomblob(16)))), RecordState INTEGER NOT NULL DEFAULT 0,
  LastChange TEXT, ProjectGuid TEXT, LevelGuid TEXT, Type INTEGER, Number INTEGER, Tag TEXT,
  PlantSpeciesGuid TEXT, InspectionCycleGuid TEXT, InspectionDate DATE, Inspector TEXT,
  FirstInspectionDate DATE, FirstInspector TEXT,
  StemDiam1 REAL, StemDiam2 REAL, StemDiam3 REAL, Height REAL, CrownDiam REAL, CrownBase REAL,
  LongevityGuid TEXT, AgeClassGuid TEXT, SurfaceSealingGuid TEXT, CompactionGuid TEXT, TreeSiteGuid TEXT,
  Comments TEXT, Cabling INTEGER,
  RootWounds INTEGER, RootBarkDamage INTEGER, RootDecay INTEGER, RootCracks INTEGER, RootGrowthDeficits INTEGER,
  StemWounds INTEGER, StemBarkDamage INTEGER, StemDecay INTEGER, StemCracks INTEGER, StemGrowthDeficits INTEGER,
  CrownbaseWounds INTEGER, CrownbaseBarkDamage INTEGER, CrownbaseDecay INTEGER, CrownbaseCracks INTEGER,
  CrownbaseGrowthDeficits INTEGER,
  CrownWounds INTEGER, CrownBarkDamage INTEGER, CrownDecay INTEGER, CrownCracks INTEGER, CrownGrowthDeficits INTEGER,
  DamageFoliage INTEGER, DamageTwigs INTEGER, DamageBranches INTEGER, DamageScaffolds INTEGER,
  ReducedStability INTEGER, Deadwood INTEGER, Codominants INTEGER, Vitality INTEGER,
  DamageDegree INTEGER, TotalResult INTEGER,
  GroupGeometry TEXT, GpsLongitude REAL, GpsLatitude REAL, GpsHeight REAL, grp_kronenueberdeckung REAL,
  grp_flaeche REAL);

CREATE TABLE D_InventoryItemGroupSpecies (
  Guid TEXT PRIMARY KEY, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT,
  InventoryItemGuid TEXT, PlantSpeciesGuid TEXT, Count INTEGER, Anteil REAL);

CREATE TABLE D_TreePathogen (
  Guid TEXT PRIMARY KEY, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT,
  InventoryItemGuid TEXT, PathogenGuid TEXT, PathogenDirectionGuid TEXT, PathogenImpactGuid TEXT,
  PathogenLocationGuid TEXT, "Index" INTEGER);

-- images in Data (internal storage) or DiskStorageFileName (external)
CREATE TABLE D_Attachment (
  Guid TEXT PRIMARY KEY, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT,
  InventoryItemGuid TEXT, Name TEXT, Extension TEXT, Comments TEXT, Type INTEGER, DataType TEXT,
  Data BLOB, Thumbnail BLOB, DiskStorageFileName TEXT);

-- work orders ("Auftraege")
CREATE TABLE D_WorkOrder (
  Guid TEXT PRIMARY KEY, Number TEXT, ContractorGuid TEXT, Author TEXT, TenderDate DATE,
  JobDoneDate DATE, TaskDoneDate DATE, InvoiceNumber TEXT, ProjectGuid TEXT,
  RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);

-- measures ("Massnahmen"); finished = AcceptanceDate set
CREATE TABLE D_Work (
  Guid TEXT PRIMARY KEY DEFAULT (lower(hex(randomblob(16)))), RecordState INTEGER DEFAULT 0,
  LastChange TEXT, InventoryItemGuid TEXT, WorkOrderGuid TEXT, TechnologyGuid TEXT, PriorityGuid TEXT,
  Comments TEXT, TimeRequirements REAL, Repetition INTEGER, Quantity REAL,
  CreatedDate DATE, DoneDate DATE, AcceptanceDate DATE, Author TEXT, Acceptor TEXT, Worker TEXT);

-- user defined fields: Mode = input kind, values per tree in D_UdfData
CREATE TABLE D_UdfSettings (
  Guid TEXT PRIMARY KEY, Name TEXT, Code TEXT, ForTree INTEGER, ForTreeGroup INTEGER, Mode INTEGER,
  ProjectSettingsGuid TEXT, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);
CREATE TABLE D_UdfData (
  Guid TEXT PRIMARY KEY, UdfSettingsGuid TEXT, InventoryItemGuid TEXT, LevelGuid TEXT, Value TEXT,
  Type INTEGER, RecordState INTEGER NOT NULL DEFAULT 0, LastChange TEXT);
CREATE TABLE D_UdfOption (
  Guid TEXT PRIMARY KEY, UdfSettingsGuid TEXT, Value TEXT, RecordState INTEGER NOT NULL DEFAULT 0,
  LastChange TEXT);

-- MultimediaStorageType '0' = images stored in the database (media enabled)
CREATE TABLE I_DatabaseSettings (Guid TEXT PRIMARY KEY, "Key" TEXT, Value TEXT);
