package de.selvolin.android.baumkontrolle.testutil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Builds the sample project database from the shipped SQL (src/main/sql/project_tables.sql and
 * sample/sample_project.sql) where the app keeps its projects, and opens it as
 * ProjectDBFileHandler.startProjectsWithDB does.
 */
public final class SampleDb {

	/**
	 * The project id that sample_project.sql holds; tests compare loaded projects with it.
	 */
	public static final String PROJECT_ID = "p1";

	private SampleDb() {
	}

	public static File create(Context ctx) throws IOException {
		// The same path that ZoneHost hands to ProjectDBFileHandler.startProjectsWithDB.
		File file = new File(ctx.getFilesDir(), "projects/sample_project.db");
		file.getParentFile().mkdirs();
		// Starts from an empty file, so inserts of the sample SQL meet no rows from an earlier
		// run.
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try {
			// Tables first, sample rows second; the paths are read relative to the working
			// directory of the test run.
			run(db, "src/main/sql/project_tables.sql");
			run(db, "sample/sample_project.sql");
		} finally {
			db.close();
		}
		return file;
	}

	/**
	 * Registers the DataProvider, builds the sample database and opens it through
	 * DataProvider.setDatabaseFile.
	 */
	public static DataProvider open(Context ctx) throws IOException {
		// Registered under AUTHORITY so content URIs of the app reach this provider instance.
		DataProvider provider = Robolectric.setupContentProvider(DataProvider.class, DataProvider.AUTHORITY);
		provider.setDatabaseFile(create(ctx).getPath(), ctx);
		return provider;
	}

	private static void run(SQLiteDatabase db, String path) throws IOException {
		StringBuilder sql = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			// Only whole comment lines are dropped; a "--" after code on the same line stays in
			// the statement.
			if (!line.trim().startsWith("--")) {
				sql.append(line).append('\n');
			}
		}
		// Splits on every ';', so no statement in these files may hold a ';' inside a string or a
		// body.
		for (String statement : sql.toString().split(";")) {
			if (!statement.trim().isEmpty()) {
				db.execSQL(statement);
			}
		}
	}
}
