-- Sample project "Beispielpark": rows for the tables of src/main/sql/project_tables.sql.
-- Build:  cat src/main/sql/project_tables.sql sample/sample_project.sql | sqlite3 sample/sample_project.db
INSERT INTO D_Project (Guid, Name, Description, Comments, County, Elevation, CreatedDate) VALUES
  ('p1', 'Beispielpark', 'Beispielprojekt', 'Baumkontrolle Stadtpark', 'Musterkreis', 35.0, '2024-01-15 10:00:00');
INSERT INTO D_ProjectSettings (Guid, MapSettings) VALUES ('p1', '<MapSettings></MapSettings>');
INSERT INTO D_LevelSettings (Guid, Name, Depth, ProjectSettingsGuid) VALUES
  ('ls1', 'Bezirk', 1, 'p1'),
  ('ls2', 'Kontrollbereich', 2, 'p1');
INSERT INTO D_Level (Guid, Name, Comments, ParentGuid, LevelSettingsGuid, ProjectGuid) VALUES
  ('l1', 'Nord', 'Bezirk Nord', NULL, 'ls1', 'p1'),
  ('l2', 'Parkweg', 'Kontrollbereich am Parkweg', 'l1', 'ls2', 'p1'),
  ('l3', 'Teich', 'Kontrollbereich am Teich', 'l1', 'ls2', 'p1');

INSERT INTO L_PlantSpecies (Guid, LocalizedName, BotanicalName, ProjectGuid) VALUES
  ('sp1', 'Winter-Linde', 'Tilia cordata', 'p1'),
  ('sp2', 'Stiel-Eiche', 'Quercus robur', 'p1');
INSERT INTO L_Pathogen (Guid, LocalizedName, ScientificName, ProjectGuid) VALUES
  ('pa1', 'Hallimasch', 'Armillaria mellea', 'p1');
INSERT INTO L_PathogenLocation (Guid, Description, Code, ProjectGuid) VALUES ('pl1', 'Stammfuss', '1', 'p1');
INSERT INTO L_PathogenDirection (Guid, Description, Code, ProjectGuid) VALUES ('pd1', 'Nord', '1', 'p1');
INSERT INTO L_PathogenImpact (Guid, Description, Code, ProjectGuid) VALUES ('pi1', 'gering', '1', 'p1');
INSERT INTO L_TreeSite (Guid, Description, Code, ProjectGuid) VALUES ('ts1', 'offen', '1', 'p1');
INSERT INTO L_Compaction (Guid, Description, Code, ProjectGuid) VALUES ('co1', 'keine', '0', 'p1');
INSERT INTO L_SurfaceSealing (Guid, Description, Code, ProjectGuid) VALUES ('ss1', 'keine', '0', 'p1');
INSERT INTO L_DamageDegree (Guid, Description, Code, ProjectGuid) VALUES
  ('dd0', 'ohne Schaden', '0', 'p1'),
  ('dd1', 'leicht geschaedigt', '1', 'p1');
INSERT INTO L_Longevity (Guid, Description, Code, ProjectGuid) VALUES ('lo1', 'mehr als 10 Jahre', '1', 'p1');
INSERT INTO L_AgeClass (Guid, Description, Code, ProjectGuid) VALUES ('ac1', 'Altbaum', '3', 'p1');
INSERT INTO L_InspectionCycle (Guid, Months, Description, ProjectGuid) VALUES
  ('ic6', 6, 'halbjaehrlich', 'p1'),
  ('ic12', 12, 'jaehrlich', 'p1');
INSERT INTO L_Technology (Guid, Code, ShortDescription, LongDescription, ForTree, ForTreeGroup, ProjectGuid) VALUES
  ('t1', '10', 'Totholz entfernen', 'Totholz ab 3 cm entfernen', 1, 0, 'p1'),
  ('t2', '88', 'Gruppe auslichten', 'Baumgruppe auslichten', 0, 1, 'p1');
INSERT INTO L_Priority (Guid, Code, Description, Months, ProjectGuid) VALUES
  ('pr1', '1', 'sofort', 0, 'p1'),
  ('pr3', '3', 'normal', 12, 'p1');
INSERT INTO L_Worker (Guid, Name, ProjectGuid) VALUES ('w1', 'Max Muster', 'p1');
INSERT INTO L_Contractor (Guid, Name, ProjectGuid) VALUES ('c1', 'Baumpflege GmbH', 'p1');

INSERT INTO D_InventoryItem (Guid, ProjectGuid, LevelGuid, Type, Number, Tag, PlantSpeciesGuid,
    InspectionCycleGuid, InspectionDate, Inspector, StemDiam1, Height, CrownDiam, CrownBase,
    GpsLongitude, GpsLatitude, StemWounds, DamageDegree, TotalResult) VALUES
  ('tr1', 'p1', 'l2', 0, 1, '1001', 'sp1', 'ic12', '2024-03-01 09:00:00', 'Max Muster', 40.0, 18.5, 9.0, 3.0,
   13.4050, 52.5200, 2, 0, 2),
  ('tr2', 'p1', 'l2', 0, 2, '1002', 'sp2', 'ic12', '2024-03-01 09:30:00', 'Max Muster', 55.0, 22.0, 12.0, 4.0,
   NULL, NULL, 0, 0, 0);
INSERT INTO D_InventoryItem (Guid, ProjectGuid, LevelGuid, Type, Number, Tag, InspectionCycleGuid, TotalResult)
  VALUES ('tg1', 'p1', 'l2', 1, 3, '1003', 'ic12', 1);
INSERT INTO D_InventoryItem (Guid, ProjectGuid, LevelGuid, Type, Number, Tag, PlantSpeciesGuid, RecordState)
  VALUES ('tr9', 'p1', 'l2', 0, 9, '1009', 'sp1', 1);
-- tr3 carries the badge code of tr1 in another zone: a badge search in the project finds both
INSERT INTO D_InventoryItem (Guid, ProjectGuid, LevelGuid, Type, Number, Tag, PlantSpeciesGuid, InspectionCycleGuid)
  VALUES ('tr3', 'p1', 'l3', 0, 1, '1001', 'sp2', 'ic12');
INSERT INTO D_InventoryItemGroupSpecies (Guid, InventoryItemGuid, PlantSpeciesGuid, Count, Anteil) VALUES
  ('gs1', 'tg1', 'sp1', 5, 50.0),
  ('gs2', 'tg1', 'sp2', 5, 50.0);
INSERT INTO D_TreePathogen (Guid, InventoryItemGuid, PathogenGuid, PathogenDirectionGuid, PathogenImpactGuid,
    PathogenLocationGuid, "Index") VALUES ('tp1', 'tr1', 'pa1', 'pd1', 'pi1', 'pl1', 0);

INSERT INTO D_WorkOrder (Guid, Number, ContractorGuid, Author, TenderDate, ProjectGuid) VALUES
  ('wo1', 'A-2024-01', 'c1', 'Max Muster', '2024-02-01 00:00:00', 'p1');
INSERT INTO D_Work (Guid, InventoryItemGuid, WorkOrderGuid, TechnologyGuid, PriorityGuid, Comments, Quantity,
    CreatedDate, Author) VALUES
  ('m1', 'tr1', 'wo1', 't1', 'pr3', 'offene Massnahme', 1.0, '2024-03-01 12:00:00', 'Max Muster'),
  ('m3', 'tg1', 'wo1', 't2', 'pr3', 'Gruppe', 1.0, '2024-03-01 12:00:00', 'Max Muster'),
  ('m4', 'tr2', NULL, 't1', 'pr3', 'ohne Auftrag', 1.0, '2024-04-02 12:00:00', 'Max Muster');
INSERT INTO D_Work (Guid, InventoryItemGuid, WorkOrderGuid, TechnologyGuid, PriorityGuid, Comments, Quantity,
    CreatedDate, DoneDate, AcceptanceDate, Author, Acceptor, Worker) VALUES
  ('m2', 'tr2', 'wo1', 't1', 'pr1', 'erledigte Massnahme', 1.0, '2024-03-01 12:00:00', '2024-03-10 12:00:00',
   '2024-03-11 12:00:00', 'Max Muster', 'Max Muster', 'Max Muster');
-- m5 was deleted together with the deleted tree tr9
INSERT INTO D_Work (Guid, InventoryItemGuid, TechnologyGuid, PriorityGuid, Comments, CreatedDate, Author, RecordState)
  VALUES ('m5', 'tr9', 't1', 'pr3', 'mit Baum geloescht', '2024-03-01 12:00:00', 'Max Muster', 1);

INSERT INTO D_UdfSettings (Guid, Name, Code, ForTree, ForTreeGroup, Mode, ProjectSettingsGuid) VALUES
  ('u1', 'Besonderheit', 'B', 1, 1, 2, 'p1');
INSERT INTO D_UdfOption (Guid, UdfSettingsGuid, Value) VALUES ('uo1', 'u1', 'Naturdenkmal');
INSERT INTO I_DatabaseSettings (Guid, "Key", Value) VALUES ('s1', 'MultimediaStorageType', '0');
INSERT INTO D_Attachment (Guid, InventoryItemGuid, Name, Extension, Comments, Type, DataType, Data, LastChange) VALUES
  ('at1', 'tr2', 'Stamm.png', 'png', 'Riss am Stammfuss', 0, 'image/png',
   X'89504E470D0A1A0A0000000D49484452000000040000000308020000003B963991000000104944415478DA63E876158623069C1C00D5450AA5E0590C820000000049454E44AE426082',
   '2024-03-01 09:35:00'),
  ('at2', 'tr2', 'Krone.png', 'png', NULL, 0, 'image/png',
   X'89504E470D0A1A0A0000000D49484452000000040000000308020000003B963991000000104944415478DA6350EA568223069C1C00BD5D09B5E8E0695D0000000049454E44AE426082',
   '2024-03-01 09:36:00');
