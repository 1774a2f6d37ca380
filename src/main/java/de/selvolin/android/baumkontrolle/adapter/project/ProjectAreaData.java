/*
 * Holds the level definitions of the current project (CommonDao.sProjectId) and answers navigation
 * questions about them. Each level is an AreaData with a settings GUID, a display name and a
 * depth. load must run first: it replaces m_areas with a fresh query of V_LevelSettings. Every
 * lookup scans that list linearly and compares GUIDs without regard to case. getNextDeeperArea and
 * isDeepestLevel work from the smallest and largest depth in the list, while
 * getRootProjectSettings queries D_Level separately and leaves m_areas alone.
 */
package de.selvolin.android.baumkontrolle.adapter.project;

import android.content.Context;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;

import java.util.ArrayList;

public class ProjectAreaData {

    /**
     * One level definition; toString returns its name so the object can be displayed directly.
     */
    public static class AreaData {
        public String m_guid;
        public String m_value;
        public String m_parentGuid;
        public int m_level = 0;
        public int m_projectLevels = 0;

        public AreaData(String guid, String value) {
            m_guid = guid;
            m_value = value;
        }

        @Override
        public String toString() {
            return m_value;
        }

        public String getAreaTitle(Context ctx) {
            // Only depths 2 and 3 have a title; every other depth gives "".
            if (m_level == 2) {
                return ctx.getString(R.string.project_generic_datalist_activity_title_type_d2);
            } else if (m_level == 3) {
                return ctx.getString(R.string.project_generic_datalist_activity_title_street_d3);
            }
            return "";
        }

    }

    public ArrayList<AreaData> m_areas = new ArrayList<>();


    /**
     * liefert die LevelSettingsGuid des ersten Eintrags der obersten Ebene (ohne ParentGuid)
     */
    public String getRootProjectSettings(Context ctx) {
        String[] attrs = {
                "LevelSettingsGuid",
                "ParentGuid"
        };
        String res = "";
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        QueryData qd = new QueryData();
        qd.setTable("D_Level");
        qd.setAttributes(attrs);
        // Only rows without a ParentGuid are read, in Name order, so the result comes from the
        // first root level by name; the result is "" when there is none.
        qd.setFilter(NLSearchSupport.Is("ParentGuid", null));
        qd.setOrderBy("Name");

        FeatureIterator results = featureProvider.queryFeatures(ctx, qd);
        if (results != null) {
            while (results.hasNext()) {
                Feature f = results.next();
                if (f != null) {
                    res = f.getString("LevelSettingsGuid");
                    break;
                }
            }
            // close runs after the loop, so the iterator is closed both after the early break and
            // when no row matches.
            results.close();
        }
        return res;
    }

    /**
     * gibt den nächsttieferen AreaData zurück
     *
     * @param chosenLevelSettings, wenn null wird die oberste Ebene zurückgegeben
     * @return AreaData oder null
     */
    public AreaData getNextDeeperArea(String chosenLevelSettings) {
        int wantedLevel;
        // With null, the target is the smallest depth in the list; otherwise it is one below the
        // chosen level, so a chosen level at depth 2 looks for depth 3. The first match in list
        // order wins, and null means no level has that depth.
        if (chosenLevelSettings == null) {
            wantedLevel = getMinDepth();
        } else {
            AreaData data = getAreaData(chosenLevelSettings);
            wantedLevel = data.m_level + 1;
        }
        for (int z = 0; z < m_areas.size(); z++) {
            if (m_areas.get(z).m_level == wantedLevel)
                return m_areas.get(z);
        }
        return null;
    }

    public void load(Context ctx) {
        // Assigns a new list instead of clearing the old one, so anyone still holding the previous
        // list keeps its contents.
        m_areas = new ArrayList<>();
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        QueryData qd = new QueryData();
        qd.setTable("V_LevelSettings");
        qd.setFilter(NLSearchSupport.Is("ProjectSettingsGuid", CommonDao.sProjectId));
        qd.setOrderBy("Name");
        FeatureIterator results = featureProvider.queryFeatures(ctx, qd);
        if (results != null) {
            while (results.hasNext()) {
                Feature f = results.next();
                if (f != null) {
                    // The feature ID becomes the GUID that every lookup matches against, and the
                    // Depth attribute becomes the level.
                    AreaData newArea = new AreaData(f.getID(), f.getAttribute("Name").toString());
                    newArea.m_level = f.getInteger("Depth");
                    m_areas.add(newArea);
                }
            }
            results.close();
        }
    }

    public int getMaxDepth() {
        // On an empty list this returns 0, while getMinDepth returns Integer.MAX_VALUE.
        int max = 0;
        for (int z = 0; z < m_areas.size(); z++) {
            max = Math.max(max, m_areas.get(z).m_level);
        }
        return max;
    }

    public int getMinDepth() {
        int min = Integer.MAX_VALUE;
        for (int z = 0; z < m_areas.size(); z++) {
            min = Math.min(min, m_areas.get(z).m_level);
        }
        return min;
    }

    /**
     * Returns "" when no area has the GUID; a null argument matches nothing because
     * equalsIgnoreCase(null) is false.
     */
    public String getValue(String settings) {
        for (int z = 0; z < m_areas.size(); z++) {
            if (m_areas.get(z).m_guid.equalsIgnoreCase(settings)) {
                return m_areas.get(z).m_value;
            }
        }
        return "";
    }

    public AreaData getAreaData(String guid) {
        for (int z = 0; z < m_areas.size(); z++) {
            if (m_areas.get(z).m_guid.equalsIgnoreCase(guid)) {
                return m_areas.get(z);
            }
        }
        return null;
    }

    /**
     * True only when the GUID names an area at the greatest depth in the list; with depths 1, 2
     * and 3, only depth-3 areas qualify.
     */
    public boolean isDeepestLevel(String settings) {
        if (settings == null)
            return false;

        int maxDepth = getMaxDepth();
        for (int z = 0; z < m_areas.size(); z++) {
            if ((m_areas.get(z).m_guid.equalsIgnoreCase(settings)) && (m_areas.get(z).m_level == maxDepth))
                return true;
        }
        return false;
    }

}
