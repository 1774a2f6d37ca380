/*
 * Collects update, insert and soft-delete requests for features, turns them into SQL text and runs
 * them on a background thread while an overlay view covers the activity. Callers get an
 * UpdateQueryFeatureData from createDataInstance, fill it with addData, addMap, addNULL or
 * addDefaultIdWhere, and then call execute. doInBackground runs the three lists in a fixed order:
 * updates, then inserts, then deletes. Each phase has its own transaction that is committed or
 * rolled back on its own, so a failed phase does not stop the later ones. onPostExecute empties
 * the lists, hides the overlay and reports the combined result to the delegate.
 */
package de.selvolin.android.baumkontrolle.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.dao.provider.base.BaseContentProvider;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AsyncUpdateFeatureManager extends AsyncTask<Object, Object, Boolean> {
    /**
     * Mode values accepted by addQueryData and createDataInstance; any other value matches no
     * list, so that data is never written.
     */
    public static final int DB_MODE_UPDATE = 0;
    public static final int DB_MODE_INSERT = 1;
    public static final int DB_MODE_DELETE = 2;
    /**
     * Filled on the caller's thread before execute and read in doInBackground; the lists are
     * cleared only in onPostExecute.
     */
    ArrayList<UpdateQueryFeatureData> mUpdateList = new ArrayList<UpdateQueryFeatureData>();
    ArrayList<UpdateQueryFeatureData> mInsertList = new ArrayList<UpdateQueryFeatureData>();
    ArrayList<UpdateQueryFeatureData> mDeleteList = new ArrayList<UpdateQueryFeatureData>();
    Context mContext;
    View mOverlayView;
    /**
     * Optional callback; when it is null the result is simply dropped.
     */
    public AsyncUpdateFeatureManagerFinishedListener delegate = null;

    public AsyncUpdateFeatureManager(Context ctx) {
        mContext = ctx;
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mOverlayView = layoutInflater.inflate(R.layout.asyncupdateoverlay,null);

        mOverlayView.setVisibility(View.GONE);

        // Overlay in die Content-View der Activity einhaengen
        ViewGroup contentView = (ViewGroup)(((Activity)mContext).findViewById(android.R.id.content));
        // The overlay is attached hidden to the activity's content frame; the cast above requires
        // the context to be an Activity, otherwise construction throws a ClassCastException.
        contentView.addView(mOverlayView);
    }

    /**
     * Erzeugt ein neues UpdateQueyFeatureData Objekt. Kann vom Aufrufer verwendet werden um direkt Daten hinzuzufuegen (Werte oder WhereClause)
     */
    public UpdateQueryFeatureData createDataInstance(Feature f, String fullTablename) {
        // Shorthand for update mode; the returned object is already queued, so values added to it
        // later are still picked up when execute runs.
        return createDataInstance(f,fullTablename,DB_MODE_UPDATE);
    }
    /**
     * Erzeugt ein neues UpdateQueyFeatureData Objekt. Kann vom Aufrufer verwendet werden um direkt Daten hinzuzufuegen (Werte oder WhereClause)
     */
    public UpdateQueryFeatureData createDataInstance(Feature f, String fullTablename, int mode) {
        UpdateQueryFeatureData res = new UpdateQueryFeatureData(f);
        res.mTableName = fullTablename;
        // The object is queued before it is returned, and SQL is generated only in doInBackground,
        // so anything the caller adds before execute is included.
        addQueryData(res, mode);
        return res;
    }

    /**
     * Fuehrt das SQL innerhalb der laufenden Transaktion aus; leeres SQL gilt als erfolgreich.
     */
    public boolean intSQLExecutor(LocalFeatureProvider featureProvider, String sql) {
        // Empty or null SQL counts as success, which matters because the final flush after each
        // loop may have nothing left; any exception from the provider is swallowed and only
        // reported as false.
        boolean allok = true;
        if (!TextUtils.isEmpty(sql)) {
            try {
                featureProvider.executeSqlWithinTransaction(mContext, sql);
            } catch (Exception e) {
                allok = false;
            }
        }
        return allok;
    }

    @Override
    protected Boolean doInBackground(Object... parameters) {
        // UPDATEN der uebergebenen Features machen

        if (mUpdateList.size() == 0 && mInsertList.size() == 0 && mDeleteList.size() == 0) {
            // With nothing queued, no transaction is opened at all.
            return true;
        }
        boolean allok = true;
        boolean result = true;
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        StringBuilder builder = new StringBuilder();

        // Alle Updates in die Datenbank schreiben

        // erzeuge SQL
        featureProvider.beginTransaction(mContext);
        for (int i = 0; i < mUpdateList.size(); i++) {
            builder.append(generateSQL(mUpdateList.get(i)));
            // Statements are concatenated and flushed in batches. The first flush happens at i =
            // 1000 and carries statements 0 to 1000 (1001 of them); later flushes at 2000, 3000
            // and so on carry 1000 each. i == 0 is excluded because 0 % 1000 is also 0.
            if (i == 0 || i % 1000 != 0) {
                continue;
            } else {
                if (!intSQLExecutor(featureProvider, builder.toString())) {
                    allok = false;
                    result = false;
                }
                builder = new StringBuilder();

            }
        }
        // Flushes whatever is left after the last batch; with 5 updates nothing was flushed in the
        // loop, so all 5 run here.
        if (!intSQLExecutor(featureProvider, builder.toString())) {
            allok = false;
            result = false;
        }
        // ausfuehren und abspeichern
        // Features aktualisieren
        if (allok) {
            // setze Transaktion
            featureProvider.commitTransaction(mContext);
            // New values are copied into the in-memory Feature objects only after a successful
            // commit, so after a rollback the features keep their old attributes.
            for (int i = 0; i < mUpdateList.size(); i++) {
                UpdateQueryFeatureData uqd = mUpdateList.get(i);
                for (int t = 0; t < uqd.mUpdateValues.size(); t++) {
                    UpdateData updD = uqd.mUpdateValues.get(t);
                    if (uqd.mFeature != null) {
                        Object value = updD.mValue;
                        // addData stored strings as quoted literals with doubled quotes; stripping
                        // the outer quotes and undoing the doubling gives the plain text, e.g.
                        // 'it''s' becomes it's. Numbers and null are passed on as they are.
                        if (value instanceof String) {
                            // Strings are stored as quoted SQL literals; restore the plain value
                            String quoted = (String) value;
                            value = quoted.substring(1, quoted.length() - 1).replace("''", "'");
                        }
                        uqd.mFeature.setAttribute(updD.mColName, value);
                    }
                }
            }
        } else {
            // rollback
            featureProvider.rollbackTransaction(mContext);
            // One failed update batch rolls back every update of this run.
            result = false;
        }



        // Inserts
        featureProvider.beginTransaction(mContext);
        // A fresh builder and flag let the insert phase be judged on its own, while result keeps
        // any earlier failure.
        builder = new StringBuilder();
        allok = true;

        for (int i = 0; i < mInsertList.size(); i++) {
            builder.append(generateInsertSQL(mInsertList.get(i)));


            // Same batching rule as for updates; the empty branch just moves on to the next
            // statement.
            if (i == 0 || i % 1000 != 0) {

            } else {
                if (!intSQLExecutor(featureProvider, builder.toString())) {
                    allok = false;
                    result = false;
                }
                builder = new StringBuilder();
            }
        }
        if (!intSQLExecutor(featureProvider, builder.toString())) {
            allok = false;
            result = false;
        }
        // ausfuehren und abspeichern
        if (allok) {
            // setze Transaktion
            featureProvider.commitTransaction(mContext);
        } else {
            // rollback
            featureProvider.rollbackTransaction(mContext);
            result = false;
        }

        // Deletes are soft deletes built by generateDeleteSQL and run in a third, separate
        // transaction.
        featureProvider.beginTransaction(mContext);
        allok = true;
        builder = new StringBuilder();
        for (int i = 0; i < mDeleteList.size(); i++) {
            builder.append(generateDeleteSQL(mDeleteList.get(i)));
            if (i == 0 || i % 1000 != 0) {
                continue;
            } else {
                if (!intSQLExecutor(featureProvider, builder.toString())) {
                    allok = false;
                    result = false;
                }
                builder = new StringBuilder();
            }
        }
        if (!intSQLExecutor(featureProvider, builder.toString())) {
            allok = false;
            result = false;
        }
        // ausfuehren und abspeichern
        if (allok) {
            // setze Transaktion
            featureProvider.commitTransaction(mContext);
        } else {
            // rollback
            featureProvider.rollbackTransaction(mContext);
            result = false;
        }

        // True only if all three phases succeeded.
        return result;

    }


    /**
     * Unknown mode values match no branch, and the data is dropped.
     */
    public void addQueryData(UpdateQueryFeatureData data, int mode) {
        if (mode == DB_MODE_UPDATE) {
            mUpdateList.add(data);
        } else if (mode == DB_MODE_INSERT) {
            mInsertList.add(data);
        } else if (mode == DB_MODE_DELETE) {
            mDeleteList.add(data);
        }
    }

    /**
     * generate SQL
     */
    private String generateSQL(UpdateQueryFeatureData data) {
        Date date = new Date(); //actual date
        // Every UPDATE sets LastChange to the current database time before the caller's columns.
        // Values are written as stored: strings already carry their quotes, numbers go in
        // unquoted, and null becomes NULL.
        StringBuilder result = new StringBuilder(String.format("UPDATE %s SET ", data.mTableName));
        result.append(String.format("%s='%s', ", "LastChange", DataProvider.getCurDBTime()));
        for (int i = 0; i < data.mUpdateValues.size(); i++) {
            if (data.mUpdateValues.get(i).mValue == null) {
                result.append(String.format("%s=NULL", data.mUpdateValues.get(i).mColName));
            } else {
                result.append(String.format("%s=%s", data.mUpdateValues.get(i).mColName, data.mUpdateValues.get(i).mValue));
            }
            // Commas go only between values, e.g. A=1 and B "x" give UPDATE T SET LastChange='t',
            // A=1,B='x'.
            if (i < data.mUpdateValues.size() - 1) {
                result.append(",");
            }
        }
        // An empty mWhere leaves out the WHERE clause, so the statement applies to every row of
        // the table.
        if (!data.mWhere.isEmpty()) {
            result.append(" WHERE ");
            result.append(data.mWhere);
        }
        // The trailing semicolon lets several statements be concatenated into one batch string.
        result.append(";");
        return result.toString();
    }

    /**
     * generate SQL
     */
    private String generateInsertSQL(UpdateQueryFeatureData data) {
        //INSERT INTO D_Bereich (COLUMN1, COLUMN2, COLUMN3) VALUES ('Wert1', 'Wert2', 'Wert3');

        String sql = String.format("INSERT INTO %s ", data.mTableName);
        StringBuilder tablenames, values;
        tablenames = new StringBuilder("(");
        values = new StringBuilder("(");
        // Columns and values are appended in the same order, so the i-th value lands in the i-th
        // column, e.g. A=1 and B "x" give INSERT INTO T (A,B) VALUES (1,'x') ;. Values are written
        // raw and rely on the quoting done by addData.
        for (int i = 0; i < data.mUpdateValues.size(); i++) {
            UpdateData itemdata = data.mUpdateValues.get(i);
            tablenames.append(itemdata.mColName);
            values.append(itemdata.mValue);

            if (i < data.mUpdateValues.size() - 1) {
                tablenames.append(",");
                values.append(",");
            }
        }
        tablenames.append(")");
        values.append(")");
        sql = sql + tablenames + " VALUES " + values + " ;";

        return sql;
    }

    /**
     * generate SQL; markiert den Datensatz als geloescht
     */
    private String generateDeleteSQL(UpdateQueryFeatureData data) {
        Date date = new Date(); //actual date
        String sql = "";
        // A missing data object or feature yields an empty string, which intSQLExecutor treats as
        // success, so such entries are skipped without failing the batch.
        if (data == null) {
            return sql;
        }
        if (data.mFeature == null) {
            return sql;
        }

        // Rows are not removed: RecordState is set to 1 and LastChange is updated, matched by Guid
        // against the feature id.
        sql = String.format("UPDATE %s SET %s = 1, %s ='%s' WHERE %s = '%s' ;", data.mTableName, "RecordState", "LastChange", BaseContentProvider.getCurDBTime(), "Guid", data.mFeature.getID());

        return sql;
    }


    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the overlay can be shown here.
        if (mOverlayView != null) {
            mOverlayView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Listen aufraeumen
        mUpdateList.clear();
        // The lists are cleared on the UI thread only after the background work has finished with
        // them.
        mInsertList.clear();
        mDeleteList.clear();
        if (mOverlayView != null) {
            mOverlayView.setVisibility(View.GONE);
        }



        if (delegate!=null) {
            delegate.AsyncUpdateFeatureManagerFinished(result);
        }
    }

    /**
     * Receives the combined outcome on the UI thread, after the overlay is hidden.
     */
    public interface AsyncUpdateFeatureManagerFinishedListener {
        void AsyncUpdateFeatureManagerFinished(boolean result);
    }


    /**
     * One pending statement: target table, column values, optional WHERE text and its feature. The
     * feature is needed by addDefaultIdWhere and generateDeleteSQL and, for updates, receives the
     * new values after commit.
     */
    public static class UpdateQueryFeatureData {
        ArrayList<UpdateData> mUpdateValues = new ArrayList<UpdateData>();
        public String mTableName;
        public String mWhere = "";
        public Feature mFeature;

        public UpdateQueryFeatureData(Feature feature) {
            super();

            mFeature = feature;


        }

        public void addData(String colname, String value) {
            UpdateData newData = new UpdateData();
            newData.mColName = colname;
            // Strings are stored as SQL literals: quotes are doubled and the whole value is
            // wrapped, e.g. a'b becomes 'a''b'.
            newData.mValue = "'" + (value == null ? null : value.replace("'", "''")) + "'";// muss wg sql mit quotes sein
            mUpdateValues.add(newData);
        }

        public void addData(String colname, int value) {
            UpdateData newData = new UpdateData();
            newData.mColName = colname;
            // Numbers are stored boxed and end up in the SQL unquoted, through their string form.
            newData.mValue = value;
            mUpdateValues.add(newData);
        }

        public void addData(String colname, long value) {
            UpdateData newData = new UpdateData();
            newData.mColName = colname;
            newData.mValue = value;
            mUpdateValues.add(newData);
        }

        public void addData(String colname, double value) {
            UpdateData newData = new UpdateData();
            newData.mColName = colname;
            newData.mValue = value;
            mUpdateValues.add(newData);
        }

        public void addData(String colname, float value) {
            UpdateData newData = new UpdateData();
            newData.mColName = colname;
            newData.mValue = value;
            mUpdateValues.add(newData);
        }

        public void addData(String colname, Date time) {
            // Dates are stored as milliseconds since the epoch, as a long.
            addData(colname, time.getTime());
        }

        public void addNULL(String col) {
            UpdateData newData = new UpdateData();
            newData.mColName = col;
            // A null value is written as NULL in UPDATE statements.
            newData.mValue = null;
            mUpdateValues.add(newData);
        }

        /**
         * Dispatches by runtime type to the typed overloads. Null values are skipped entirely
         * rather than stored as NULL, and unknown types are stored as their quoted toString text.
         */
        private void addData(String col, Object o) {
            if (o == null) {
                return;
            }
            if (o instanceof String) {
                addData(col, o.toString());
            } else if (o instanceof Integer) {
                addData(col, ((Integer) o).intValue());
            } else if (o instanceof Double) {
                addData(col, ((Double) o).doubleValue());
            } else if (o instanceof Float) {
                addData(col, ((Float)o).floatValue());
            } else if (o instanceof Long) {
                addData(col, ((Long) o).longValue());
            } else if (o instanceof Date) {
                addData(col, (Date) o);
            } else {
                addData(col, o.toString());
            }
        }

        public void addDefaultIdWhere() {
            // Needs mFeature to be non-null; the where text compares the Guid column with the
            // feature id.
            mWhere = NLSearchSupport.Is("Guid", mFeature.getID());

        }

        /**
         * fuegt alle Daten einer Map hinzu dabei wird auf den typ Integer, String, Date, usw geprueft und in der Map muss "spalte" und "wert"
         * abgebildet sein.
         */
        public void addMap(Map<String, Object> dataMap) {
            // Every entry goes through the Object dispatcher, so null map values are skipped, and
            // the column order follows the map's iteration order.
            Set set = dataMap.keySet();
            Iterator setIterator = set.iterator();
            String col;
            while (setIterator.hasNext()) {
                col = (String) setIterator.next();
                addData(col, dataMap.get(col));
            }
        }
    }

    ;


    /**
     * mValue holds a quoted string literal, a boxed number or null.
     */
    static class UpdateData {
        public String mColName = "";
        public Object mValue = null;

    }
}
