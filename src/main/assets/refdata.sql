-- Reference database refdata-2015-a.db: a small sample for trying the app.
-- Built with: sqlite3 refdata-2015-a.db < refdata.sql ; shipped zipped as refdata-2015-a.db.zip
-- ICD-10-CM titles are the public code set; CPT and modifier descriptions are plain-word
-- summaries written for this sample. All guids are lowercase.

CREATE TABLE DRC_DOWNLOAD_DATE (VALUE TEXT);
CREATE TABLE DRC_ICD (ICD_ID INTEGER PRIMARY KEY, REF_GUID TEXT, CODE_VALUE TEXT, SHORT_NAME TEXT, MEDIUM_NAME TEXT, LONG_NAME TEXT);
CREATE TABLE DRC_CPT (CPT_ID INTEGER PRIMARY KEY, REF_GUID TEXT, CODE_VALUE TEXT, SHORT_NAME TEXT, MEDIUM_NAME TEXT, LONG_NAME TEXT);
CREATE TABLE DRC_CPT_MODIFIER_GROUP (GROUP_ID INTEGER PRIMARY KEY, GROUP_GUID TEXT, GROUP_NAME TEXT);
CREATE TABLE DRC_CPT_MODIFIER (MODIFIER_ID INTEGER PRIMARY KEY, GROUP_ID INTEGER, CODE_VALUE TEXT, DESCRIPTION TEXT);
CREATE TABLE DRC_HOSPITAL (HOSPITAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, HOSPITAL_GUID TEXT, SERVER_GUID TEXT, LAST_UPDATED REAL, NEEDS_SYNC INTEGER, LOCAL_DELETED INTEGER, HOSPITAL_NAME TEXT, HOSPITAL_SHORT_NAME TEXT, CITY TEXT, STATE TEXT, LATITUDE REAL, LONGITUDE REAL, IS_CUSTOM INTEGER);

-- The user's own state, kept by DRBO_RefData and exchanged with the server by DRBO_Sync.
CREATE TABLE DRC_FAVORITE_HOSPITAL (FAVORITE_ID INTEGER PRIMARY KEY AUTOINCREMENT, ITEM_GUID TEXT, SERVER_GUID TEXT, LAST_UPDATED REAL, NEEDS_SYNC INTEGER, LOCAL_DELETED INTEGER, HOSPITAL_GUID TEXT, IS_PERSONAL INTEGER);
CREATE TABLE DRC_FAVORITE_CPT_MODIFIER_GROUP (FAVORITE_ID INTEGER PRIMARY KEY AUTOINCREMENT, ITEM_GUID TEXT, SERVER_GUID TEXT, LAST_UPDATED REAL, NEEDS_SYNC INTEGER, LOCAL_DELETED INTEGER, GROUP_GUID TEXT);

CREATE INDEX IDX_DRC_ICD_CODE_VALUE ON DRC_ICD (CODE_VALUE);
CREATE INDEX IDX_DRC_CPT_CODE_VALUE ON DRC_CPT (CODE_VALUE);
CREATE INDEX IDX_DRC_HOSPITAL_GUID ON DRC_HOSPITAL (HOSPITAL_GUID);

INSERT INTO DRC_DOWNLOAD_DATE (VALUE) VALUES ('2015-10-01');

INSERT INTO DRC_ICD VALUES (1, 'f7bea26e-3a5f-5e23-b764-90bdeccff397', 'A41.9', 'Sepsis, unspecified organism', 'Sepsis, unspecified organism', 'Sepsis, unspecified organism');
INSERT INTO DRC_ICD VALUES (2, '0d956a7a-77bf-5ed8-a997-8aecff10e168', 'D64.9', 'Anemia, unspecified', 'Anemia, unspecified', 'Anemia, unspecified');
INSERT INTO DRC_ICD VALUES (3, '9080741b-c9a7-5d4e-8594-6f09a2accec1', 'D69.6', 'Thrombocytopenia, unspecified', 'Thrombocytopenia, unspecified', 'Thrombocytopenia, unspecified');
INSERT INTO DRC_ICD VALUES (4, '23463706-9b85-5968-b8d1-77eb90ea49fe', 'E03.9', 'Hypothyroidism, unspecified', 'Hypothyroidism, unspecified', 'Hypothyroidism, unspecified');
INSERT INTO DRC_ICD VALUES (5, 'f69e2023-072f-5891-8362-df10ee79be3d', 'E11.22', 'Type 2 diabetes mellitus with diabetic chronic kidney disease', 'Type 2 diabetes mellitus with diabetic chronic kidney disease', 'Type 2 diabetes mellitus with diabetic chronic kidney disease');
INSERT INTO DRC_ICD VALUES (6, 'dcd2c43d-7981-5c24-b587-0413dcbc796d', 'E11.65', 'Type 2 diabetes mellitus with hyperglycemia', 'Type 2 diabetes mellitus with hyperglycemia', 'Type 2 diabetes mellitus with hyperglycemia');
INSERT INTO DRC_ICD VALUES (7, '8af0a7a7-6277-5297-bf92-ca19d69465f3', 'E11.9', 'Type 2 diabetes mellitus without complications', 'Type 2 diabetes mellitus without complications', 'Type 2 diabetes mellitus without complications');
INSERT INTO DRC_ICD VALUES (8, '8ac163a9-65c2-5112-a310-ed80dce51cd3', 'E16.2', 'Hypoglycemia, unspecified', 'Hypoglycemia, unspecified', 'Hypoglycemia, unspecified');
INSERT INTO DRC_ICD VALUES (9, '83e0ccca-1545-50b5-b263-b7a3ebe3c41b', 'E66.9', 'Obesity, unspecified', 'Obesity, unspecified', 'Obesity, unspecified');
INSERT INTO DRC_ICD VALUES (10, '0c378f0a-cf14-5866-83a5-3e57398d1c2a', 'E78.5', 'Hyperlipidemia, unspecified', 'Hyperlipidemia, unspecified', 'Hyperlipidemia, unspecified');
INSERT INTO DRC_ICD VALUES (11, '82426726-56b1-5218-b859-ccf80064c43d', 'E83.42', 'Hypomagnesemia', 'Hypomagnesemia', 'Hypomagnesemia');
INSERT INTO DRC_ICD VALUES (12, '8fc138f8-794c-53a9-bfaa-875bd06c0f51', 'E86.0', 'Dehydration', 'Dehydration', 'Dehydration');
INSERT INTO DRC_ICD VALUES (13, '58e0ac75-048e-5d06-ae3e-d398679fc3d3', 'E87.1', 'Hypo-osmolality and hyponatremia', 'Hypo-osmolality and hyponatremia', 'Hypo-osmolality and hyponatremia');
INSERT INTO DRC_ICD VALUES (14, 'd241b5e6-de34-5a43-8936-d2bf10b821a2', 'E87.6', 'Hypokalemia', 'Hypokalemia', 'Hypokalemia');
INSERT INTO DRC_ICD VALUES (15, '6cfdeae7-39ab-5e5f-894d-b39b7391a060', 'F17.210', 'Nicotine dependence, cigarettes, uncomplicated', 'Nicotine dependence, cigarettes, uncomplicated', 'Nicotine dependence, cigarettes, uncomplicated');
INSERT INTO DRC_ICD VALUES (16, '16b68c86-68c6-5c4b-bbb6-482a95e6a2dc', 'F32.9', 'Major depressive disorder, single episode, unspecified', 'Major depressive disorder, single episode, unspecified', 'Major depressive disorder, single episode, unspecified');
INSERT INTO DRC_ICD VALUES (17, '5218ea4d-814a-5bff-bce0-1ff8d1116cd3', 'F41.9', 'Anxiety disorder, unspecified', 'Anxiety disorder, unspecified', 'Anxiety disorder, unspecified');
INSERT INTO DRC_ICD VALUES (18, '3ecf0300-f66f-5c46-b380-cec3413c64fb', 'G40.909', 'Epilepsy, unspecified, not intractable, without status epilepticus', 'Epilepsy, unspecified, not intractable, without status epilepticus', 'Epilepsy, unspecified, not intractable, without status epilepticus');
INSERT INTO DRC_ICD VALUES (19, '36510976-029a-55fb-a824-4b3cfb5b9e98', 'G47.33', 'Obstructive sleep apnea (adult) (pediatric)', 'Obstructive sleep apnea (adult) (pediatric)', 'Obstructive sleep apnea (adult) (pediatric)');
INSERT INTO DRC_ICD VALUES (20, 'a8da3e1a-e8b8-5c5b-a72d-e65466b221fc', 'G93.41', 'Metabolic encephalopathy', 'Metabolic encephalopathy', 'Metabolic encephalopathy');
INSERT INTO DRC_ICD VALUES (21, '2204a15c-3317-5da7-a945-8dfd16412e20', 'I10', 'Essential (primary) hypertension', 'Essential (primary) hypertension', 'Essential (primary) hypertension');
INSERT INTO DRC_ICD VALUES (22, 'ff53e537-c662-5ce4-ae21-56dab0802ddb', 'I21.4', 'Non-ST elevation (NSTEMI) myocardial infarction', 'Non-ST elevation (NSTEMI) myocardial infarction', 'Non-ST elevation (NSTEMI) myocardial infarction');
INSERT INTO DRC_ICD VALUES (23, '9f3b0db7-5eea-5ab2-8536-4da50b399bd0', 'I25.10', 'Atherosclerotic heart disease of native coronary artery without angina pectoris', 'Atherosclerotic heart disease of native coronary artery without angina pectoris', 'Atherosclerotic heart disease of native coronary artery without angina pectoris');
INSERT INTO DRC_ICD VALUES (24, 'b9adb577-60e1-58c0-8daa-367352ba05ce', 'I26.99', 'Other pulmonary embolism without acute cor pulmonale', 'Other pulmonary embolism without acute cor pulmonale', 'Other pulmonary embolism without acute cor pulmonale');
INSERT INTO DRC_ICD VALUES (25, '4a1c0e36-eeec-5fef-a018-8dc4fa66cc69', 'I48.0', 'Paroxysmal atrial fibrillation', 'Paroxysmal atrial fibrillation', 'Paroxysmal atrial fibrillation');
INSERT INTO DRC_ICD VALUES (26, '323a65b5-aee8-5cc0-8cc9-7cf6abbf9a6b', 'I48.91', 'Unspecified atrial fibrillation', 'Unspecified atrial fibrillation', 'Unspecified atrial fibrillation');
INSERT INTO DRC_ICD VALUES (27, '1516572f-4338-5e08-906c-486ee93490ab', 'I50.9', 'Heart failure, unspecified', 'Heart failure, unspecified', 'Heart failure, unspecified');
INSERT INTO DRC_ICD VALUES (28, 'a12f5c9e-c120-5727-9432-6cd0775b3861', 'I63.9', 'Cerebral infarction, unspecified', 'Cerebral infarction, unspecified', 'Cerebral infarction, unspecified');
INSERT INTO DRC_ICD VALUES (29, '5364d4a1-f04e-5102-86b2-8b73c1372f26', 'I95.9', 'Hypotension, unspecified', 'Hypotension, unspecified', 'Hypotension, unspecified');
INSERT INTO DRC_ICD VALUES (30, '854422b8-ea95-5134-bbe2-538a8380f525', 'J18.9', 'Pneumonia, unspecified organism', 'Pneumonia, unspecified organism', 'Pneumonia, unspecified organism');
INSERT INTO DRC_ICD VALUES (31, 'd33ed892-a226-5a75-87c4-6fa3f3773f2f', 'J44.1', 'Chronic obstructive pulmonary disease with (acute) exacerbation', 'Chronic obstructive pulmonary disease with (acute) exacerbation', 'Chronic obstructive pulmonary disease with (acute) exacerbation');
INSERT INTO DRC_ICD VALUES (32, '5dfc8baa-3f6b-5ebc-8178-dfc3de4237ff', 'J90', 'Pleural effusion, not elsewhere classified', 'Pleural effusion, not elsewhere classified', 'Pleural effusion, not elsewhere classified');
INSERT INTO DRC_ICD VALUES (33, 'ef514ab4-7e9b-5b40-a0fc-dbd058be0cd1', 'J96.01', 'Acute respiratory failure with hypoxia', 'Acute respiratory failure with hypoxia', 'Acute respiratory failure with hypoxia');
INSERT INTO DRC_ICD VALUES (34, 'cc284725-09b1-52b5-88b5-3350d7ce7fbf', 'K57.32', 'Diverticulitis of large intestine without perforation or abscess without bleeding', 'Diverticulitis of large intestine without perforation or abscess without bleeding', 'Diverticulitis of large intestine without perforation or abscess without bleeding');
INSERT INTO DRC_ICD VALUES (35, 'c027c919-fc13-5ccc-b2ec-0bd9a52404f4', 'K92.2', 'Gastrointestinal hemorrhage, unspecified', 'Gastrointestinal hemorrhage, unspecified', 'Gastrointestinal hemorrhage, unspecified');
INSERT INTO DRC_ICD VALUES (36, '5d40beab-c100-583a-aada-c715aa07b578', 'L03.115', 'Cellulitis of right lower limb', 'Cellulitis of right lower limb', 'Cellulitis of right lower limb');
INSERT INTO DRC_ICD VALUES (37, '6e70f562-56eb-5eba-91d5-3f241468843d', 'L03.116', 'Cellulitis of left lower limb', 'Cellulitis of left lower limb', 'Cellulitis of left lower limb');
INSERT INTO DRC_ICD VALUES (38, '7e112ae2-6f9b-51f5-9510-138b34ba9635', 'N17.9', 'Acute kidney failure, unspecified', 'Acute kidney failure, unspecified', 'Acute kidney failure, unspecified');
INSERT INTO DRC_ICD VALUES (39, '9ae28a8c-9341-5c68-9a50-7225fdf6a1f0', 'N18.6', 'End stage renal disease', 'End stage renal disease', 'End stage renal disease');
INSERT INTO DRC_ICD VALUES (40, '276fd662-efa4-53e7-8b86-f3c064d3bf97', 'N39.0', 'Urinary tract infection, site not specified', 'Urinary tract infection, site not specified', 'Urinary tract infection, site not specified');
INSERT INTO DRC_ICD VALUES (41, 'e5b67b66-a2ba-564a-bf1d-eb659e11d158', 'R06.02', 'Shortness of breath', 'Shortness of breath', 'Shortness of breath');
INSERT INTO DRC_ICD VALUES (42, 'c884253b-31bb-5d61-ab91-98c96440b183', 'R07.9', 'Chest pain, unspecified', 'Chest pain, unspecified', 'Chest pain, unspecified');
INSERT INTO DRC_ICD VALUES (43, '359a3f15-165f-5135-aeca-9208436db62f', 'R10.9', 'Unspecified abdominal pain', 'Unspecified abdominal pain', 'Unspecified abdominal pain');
INSERT INTO DRC_ICD VALUES (44, '51652e45-36e6-5ad0-9895-424cfdfd653e', 'R11.2', 'Nausea with vomiting, unspecified', 'Nausea with vomiting, unspecified', 'Nausea with vomiting, unspecified');
INSERT INTO DRC_ICD VALUES (45, '1d0c63b2-00d5-5183-9376-c7d2f982dea0', 'R41.82', 'Altered mental status, unspecified', 'Altered mental status, unspecified', 'Altered mental status, unspecified');
INSERT INTO DRC_ICD VALUES (46, '554ae800-8f1c-5d2f-93da-67cbd6b3849f', 'R50.9', 'Fever, unspecified', 'Fever, unspecified', 'Fever, unspecified');
INSERT INTO DRC_ICD VALUES (47, 'da519635-7a38-59db-a609-3f0880347eb0', 'R55', 'Syncope and collapse', 'Syncope and collapse', 'Syncope and collapse');
INSERT INTO DRC_ICD VALUES (48, '30aa9afe-33c9-598b-a855-379d4f5e76ad', 'R65.20', 'Severe sepsis without septic shock', 'Severe sepsis without septic shock', 'Severe sepsis without septic shock');
INSERT INTO DRC_ICD VALUES (49, 'f7cc2a16-44b2-513b-9c11-f41231b7b08c', 'S72.001A', 'Fracture of unspecified part of neck of right femur, initial encounter for closed fracture', 'Fracture of unspecified part of neck of right femur, initial encounter for closed fracture', 'Fracture of unspecified part of neck of right femur, initial encounter for closed fracture');
INSERT INTO DRC_ICD VALUES (50, '7b323c6d-3613-5494-891b-c2d9d77eaf1e', 'W19.XXXA', 'Unspecified fall, initial encounter', 'Unspecified fall, initial encounter', 'Unspecified fall, initial encounter');
INSERT INTO DRC_ICD VALUES (51, '6ae0c9f3-58e9-594a-8a6b-7080a602aa51', 'Z79.01', 'Long term (current) use of anticoagulants', 'Long term (current) use of anticoagulants', 'Long term (current) use of anticoagulants');
INSERT INTO DRC_ICD VALUES (52, 'beb42cbb-6ded-5eb6-8574-6ea6246f41f2', 'Z79.4', 'Long term (current) use of insulin', 'Long term (current) use of insulin', 'Long term (current) use of insulin');
INSERT INTO DRC_ICD VALUES (53, '2b566605-2a32-5d07-a8b4-b95eb98479ad', 'Z99.2', 'Dependence on renal dialysis', 'Dependence on renal dialysis', 'Dependence on renal dialysis');

INSERT INTO DRC_CPT VALUES (1, '6e535741-66ad-5967-96cb-21bad3432d26', '90935', 'Hemodialysis, one evaluation', 'Hemodialysis with a single evaluation', 'Hemodialysis session with a single physician evaluation');
INSERT INTO DRC_CPT VALUES (2, '2ce8e584-8497-5c33-8371-d11582068588', '90937', 'Hemodialysis, repeated evaluations', 'Hemodialysis with repeated evaluations', 'Hemodialysis session needing repeated physician evaluations');
INSERT INTO DRC_CPT VALUES (3, '5070e792-7869-5e7a-8157-3239151773a8', '99221', 'Initial hospital care, low', 'Initial hospital care, low complexity', 'Initial inpatient visit, per day, with low complexity decision making');
INSERT INTO DRC_CPT VALUES (4, 'af89c115-2299-520b-b650-729e289eaf37', '99222', 'Initial hospital care, moderate', 'Initial hospital care, moderate complexity', 'Initial inpatient visit, per day, with moderate complexity decision making');
INSERT INTO DRC_CPT VALUES (5, 'e6d715d3-92db-5adc-bf35-4158752c8733', '99223', 'Initial hospital care, high', 'Initial hospital care, high complexity', 'Initial inpatient visit, per day, with high complexity decision making');
INSERT INTO DRC_CPT VALUES (6, 'f6e5136f-95ab-5186-9b63-aecbd1091c75', '99231', 'Subsequent hospital care, low', 'Subsequent hospital care, low complexity', 'Follow-up inpatient visit, per day, with low complexity decision making');
INSERT INTO DRC_CPT VALUES (7, 'a73dc0dc-c3fe-5038-a0e1-fb71f94606c0', '99232', 'Subsequent hospital care, moderate', 'Subsequent hospital care, moderate complexity', 'Follow-up inpatient visit, per day, with moderate complexity decision making');
INSERT INTO DRC_CPT VALUES (8, '78932485-5535-5051-b668-6e0f8a7c227f', '99233', 'Subsequent hospital care, high', 'Subsequent hospital care, high complexity', 'Follow-up inpatient visit, per day, with high complexity decision making');
INSERT INTO DRC_CPT VALUES (9, 'c9507602-7a68-5750-9249-6eb388554bc9', '99238', 'Discharge day, 30 min or less', 'Hospital discharge day, 30 minutes or less', 'Discharge day management taking 30 minutes or less');
INSERT INTO DRC_CPT VALUES (10, '69b94e55-97f6-54f7-ac63-642af8380cf0', '99239', 'Discharge day, over 30 min', 'Hospital discharge day, more than 30 minutes', 'Discharge day management taking more than 30 minutes');
INSERT INTO DRC_CPT VALUES (11, '64784010-3274-5594-b2b8-53fb89d3fbaf', '99291', 'Critical care, first hour', 'Critical care, first 30 to 74 minutes', 'Critical care of an unstable patient, first 30 to 74 minutes');
INSERT INTO DRC_CPT VALUES (12, 'ef1c0ec6-f98e-5412-af27-b5c6bb70c048', '99292', 'Critical care, each extra 30 min', 'Critical care, each additional 30 minutes', 'Critical care of an unstable patient, each additional 30 minutes');

INSERT INTO DRC_CPT_MODIFIER_GROUP VALUES (1, 'c4679c39-c3de-5a85-bed5-6939f076f224', 'Visits');
INSERT INTO DRC_CPT_MODIFIER_GROUP VALUES (2, 'a76a689f-dc5c-5c2c-a01c-51de8d0fdc45', 'Procedures');
INSERT INTO DRC_CPT_MODIFIER_GROUP VALUES (3, 'f133f50f-56e1-5d2c-9f95-6dcc08cbffa4', 'Roles');
INSERT INTO DRC_CPT_MODIFIER VALUES (1, 1, '24', 'Unrelated visit during a postoperative period');
INSERT INTO DRC_CPT_MODIFIER VALUES (2, 1, '25', 'Separate visit on the same day as a procedure');
INSERT INTO DRC_CPT_MODIFIER VALUES (3, 1, '57', 'Visit that led to the decision for surgery');
INSERT INTO DRC_CPT_MODIFIER VALUES (4, 2, '59', 'Distinct service, separate from others that day');
INSERT INTO DRC_CPT_MODIFIER VALUES (5, 2, '76', 'Repeated by the same physician');
INSERT INTO DRC_CPT_MODIFIER VALUES (6, 2, '77', 'Repeated by a different physician');
INSERT INTO DRC_CPT_MODIFIER VALUES (7, 3, '26', 'Professional part of the service only');
INSERT INTO DRC_CPT_MODIFIER VALUES (8, 3, 'AI', 'Principal physician of record');
INSERT INTO DRC_CPT_MODIFIER VALUES (9, 3, 'GC', 'Done in part by a resident under a teaching physician');

INSERT INTO DRC_HOSPITAL (HOSPITAL_ID, HOSPITAL_GUID, SERVER_GUID, LAST_UPDATED, NEEDS_SYNC, LOCAL_DELETED, HOSPITAL_NAME, HOSPITAL_SHORT_NAME, CITY, STATE, LATITUDE, LONGITUDE, IS_CUSTOM) VALUES (1, 'e6ae75b6-4a69-5d2a-86cb-e1d63993303e', NULL, NULL, 0, 0, 'Massachusetts General Hospital', 'Mass General', 'Boston', 'MA', 42.3627, -71.0690, 0);
INSERT INTO DRC_HOSPITAL (HOSPITAL_ID, HOSPITAL_GUID, SERVER_GUID, LAST_UPDATED, NEEDS_SYNC, LOCAL_DELETED, HOSPITAL_NAME, HOSPITAL_SHORT_NAME, CITY, STATE, LATITUDE, LONGITUDE, IS_CUSTOM) VALUES (2, '63361a5b-e3ab-5af0-9d73-3eb724ce1bc6', NULL, NULL, 0, 0, 'Johns Hopkins Hospital', 'Johns Hopkins', 'Baltimore', 'MD', 39.2962, -76.5927, 0);
INSERT INTO DRC_HOSPITAL (HOSPITAL_ID, HOSPITAL_GUID, SERVER_GUID, LAST_UPDATED, NEEDS_SYNC, LOCAL_DELETED, HOSPITAL_NAME, HOSPITAL_SHORT_NAME, CITY, STATE, LATITUDE, LONGITUDE, IS_CUSTOM) VALUES (3, '40aad01a-277b-586d-ab71-b3ef764a2718', NULL, NULL, 0, 0, 'Cleveland Clinic Main Campus', 'Cleveland Clinic', 'Cleveland', 'OH', 41.5030, -81.6210, 0);
INSERT INTO DRC_HOSPITAL (HOSPITAL_ID, HOSPITAL_GUID, SERVER_GUID, LAST_UPDATED, NEEDS_SYNC, LOCAL_DELETED, HOSPITAL_NAME, HOSPITAL_SHORT_NAME, CITY, STATE, LATITUDE, LONGITUDE, IS_CUSTOM) VALUES (4, '3931c6c6-fc5e-504c-80f2-50b075158cd6', NULL, NULL, 0, 0, 'Northwestern Memorial Hospital', 'Northwestern', 'Chicago', 'IL', 41.8950, -87.6210, 0);
INSERT INTO DRC_HOSPITAL (HOSPITAL_ID, HOSPITAL_GUID, SERVER_GUID, LAST_UPDATED, NEEDS_SYNC, LOCAL_DELETED, HOSPITAL_NAME, HOSPITAL_SHORT_NAME, CITY, STATE, LATITUDE, LONGITUDE, IS_CUSTOM) VALUES (5, '05dfc670-4358-51ab-aeb0-0cc233aeb518', NULL, NULL, 0, 0, 'Houston Methodist Hospital', 'Houston Methodist', 'Houston', 'TX', 29.7108, -95.3992, 0);
INSERT INTO DRC_HOSPITAL (HOSPITAL_ID, HOSPITAL_GUID, SERVER_GUID, LAST_UPDATED, NEEDS_SYNC, LOCAL_DELETED, HOSPITAL_NAME, HOSPITAL_SHORT_NAME, CITY, STATE, LATITUDE, LONGITUDE, IS_CUSTOM) VALUES (6, '7062efc0-c543-56e6-82c2-6a7170ed6527', NULL, NULL, 0, 0, 'Cedars-Sinai Medical Center', 'Cedars-Sinai', 'Los Angeles', 'CA', 34.0752, -118.3801, 0);
INSERT INTO DRC_HOSPITAL (HOSPITAL_ID, HOSPITAL_GUID, SERVER_GUID, LAST_UPDATED, NEEDS_SYNC, LOCAL_DELETED, HOSPITAL_NAME, HOSPITAL_SHORT_NAME, CITY, STATE, LATITUDE, LONGITUDE, IS_CUSTOM) VALUES (7, 'b7ffa5d9-1908-5bd5-a5d3-731864d8f9c9', NULL, NULL, 0, 0, 'UCSF Parnassus Hospital', 'UCSF Parnassus', 'San Francisco', 'CA', 37.7632, -122.4578, 0);
INSERT INTO DRC_HOSPITAL (HOSPITAL_ID, HOSPITAL_GUID, SERVER_GUID, LAST_UPDATED, NEEDS_SYNC, LOCAL_DELETED, HOSPITAL_NAME, HOSPITAL_SHORT_NAME, CITY, STATE, LATITUDE, LONGITUDE, IS_CUSTOM) VALUES (8, '37ad96f2-83bb-541f-9259-4e29ac08da16', NULL, NULL, 0, 0, 'Saint Marys Hospital', 'Saint Marys', 'Rochester', 'MN', 44.0219, -92.4823, 0);
