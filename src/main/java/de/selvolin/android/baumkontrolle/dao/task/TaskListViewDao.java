/*
 * Names the task view, the work table and the task column names, and fetches the work rows that
 * point to one task. TASK_ATTRS_FULL is the column list a task list query reads.
 * getMeasuresIDsInTask reads the work table by its foreign key column through a new local provider
 * on each call.
 */
package de.selvolin.android.baumkontrolle.dao.task;

import android.content.Context;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;

public class TaskListViewDao {

    /**
     * The name of the work order table
     */
    public final static String TASK_TABLE_VIEW = "V_WorkOrder";

    /**
     * The name of the work table
     */
    public final static String WORK_TABLE = "D_Work";

    /**
     * Column in D_Work that holds a task's Guid; getMeasuresIDsInTask filters on it.
     */
    public final static String TASK_HAS_MASSNAHME_FK = "WorkOrderGuid";

    public static final String TASK_ATTR_TASK_NUMBER = "Number";
    public static final String TASK_ATTR_VERGEBENAM = "TenderDate";
    public static final String TASK_ATTR_JOB_AUSFUEHRUNGAM = "JobDoneDate";
    public static final String TASK_ATTR_TASKDONE = "TaskDoneDate";
    public static final String TASK_ATTR_RECHNUNGSNUMMER = "InvoiceNumber";
    public static final String TASK_ATTR_COMPANY_NAME = "ContractorName";
    public static final String TASK_ATTR_COMPANY_ID = "ContractorGuid";
    public static final String TASK_ATTR_SACHBEARBEITER = "Author";
    /**
     * Same value as TASK_ATTR_SACHBEARBEITER, so both constants read the one "Author" column.
     */
    public static final String TASK_ATTR_AUFNAME = "Author";


    /**
     * Entry order is the column order of the query; "Guid" and "ProjectGuid" are written out as
     * literals, not as constants.
     */
    public static final String[] TASK_ATTRS_FULL = new String[]{
            "Guid",
            TASK_ATTR_TASK_NUMBER,
            TASK_ATTR_COMPANY_ID,
            TASK_ATTR_COMPANY_NAME,
            TASK_ATTR_SACHBEARBEITER,
            TASK_ATTR_VERGEBENAM,
            TASK_ATTR_JOB_AUSFUEHRUNGAM,
            TASK_ATTR_TASKDONE,
            TASK_ATTR_RECHNUNGSNUMMER,

            "ProjectGuid"
    };

    /**
     * Returns an iterator over D_Work rows whose WorkOrderGuid equals taskId, each with Guid,
     * WorkOrderGuid and AcceptanceDate; no order by is set.
     */
    public static FeatureIterator getMeasuresIDsInTask(Context ctx, String taskId) {

        final LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        QueryData qd = new QueryData();
        qd.setTable(WORK_TABLE);
        qd.setAttributes(new String[]{"Guid", TASK_HAS_MASSNAHME_FK, "AcceptanceDate"});
        qd.setFilter(NLSearchSupport.Is(TASK_HAS_MASSNAHME_FK, taskId));
        return featureProvider.queryFeatures(ctx, qd);
    }

}
