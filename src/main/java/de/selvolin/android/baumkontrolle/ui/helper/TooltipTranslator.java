/*
 * Turns a view id, or failing that a tag, into tooltip text. When id is not -1 the switch picks a
 * string resource for known toolbar actions and returns the tag as is for a few list and geometry
 * actions. When id is -1 a non-null tag is returned. Every other path ends in the resource lookup
 * at the bottom, which yields null when no resource was picked.
 */
package de.selvolin.android.baumkontrolle.ui.helper;

import android.content.Context;

import de.selvolin.android.baumkontrolle.R;

/**
 * Helper class for the hover tool tips.
 */
public class TooltipTranslator {

    /**
     * Returns the tooltip text for the given view id, or the tag
     * @param ctx The Context
     * @param id  id or -1
     * @param tag tag or null
     * @return Return the right tooltip or null
     */
    public static String getTooltip(Context ctx,int id,String tag){
        // 0 means no resource chosen yet, and it is the value tested before the string lookup
        // below.
        int stringid = 0;

        // A real id takes precedence over the tag. For an id not listed here the tag is ignored
        // and the result is null, even when a tag was passed.
        if(id != -1){ // if id is set, look if we have a predefined tool tip text
            switch (id){
                case R.id.generic_toolbar_action_add:
                case R.id.treegroup_add_new_tree:
                    stringid = R.string.tooltip_erstellen;
                    break;
                case R.id.generic_toolbar_action_bar_code_search:
                    stringid = R.string.tooltip_arbotagsearch;
                    break;
                case R.id.generic_toolbar_action_delete:
                case R.id.tree_detail_toolbar_media_action_delete:
                case R.id.treegroup_delete_tree:
                    stringid = R.string.tooltip_loeschen;
                    break;
                case R.id.generic_toolbar_action_edit:
                case R.id.tree_detail_toolbar_media_action_edit:
                case R.id.treegroup_edit_tree:
                    stringid = R.string.tooltip_edit;
                    break;
                case R.id.generic_toolbar_action_finish:
                    stringid = R.string.tooltip_takemeasure;
                    break;
                case R.id.generic_toolbar_action_gps:
                    stringid = R.string.tooltip_gps;
                    break;
                case R.id.generic_toolbar_action_list:
                    stringid = R.string.tooltip_kennliste;
                    break;
                case R.id.generic_toolbar_action_map:
                    stringid = R.string.tooltip_map;
                    break;
                case R.id.generic_toolbar_action_reopen:
                    stringid = R.string.tooltip_undotakemeasure;
                    break;
                case R.id.task_measurelist_toolbar_action_sortorder:
                case R.id.treelist_toolbar_action_sortorder:
                    stringid = R.string.tooltip_sort;
                    break;
                case R.id.tree_detail_toolbar_media_action_camera:
                    stringid = R.string.tooltip_photo;
                    break;
                case R.id.tree_detail_toolbar_media_action_gallery:
                    stringid = R.string.tooltip_gallery;
                    break;
                case R.id.treelist_toolbar_action_listmode:
                case R.id.generic_toolbar_icon_geometry:
                case R.id.tree_detail_toolbar_media_action_list_select:
                case R.id.generic_toolbar_action_list_select:
                    // These actions show the caller's tag unchanged, which may be null, and skip
                    // the resource lookup entirely.
                    return tag;
                default:
                    stringid = 0;
            }
        }else if(tag != null){
            // Reached only when id is -1. With id -1 and a null tag, control falls through with
            // stringid 0 and returns null.
            return tag;
        }
        String str = null;
        // ctx is only touched when a resource was picked, so the null results above never read
        // from it.
        if(stringid != 0){
            str = ctx.getString(stringid);
        }
        return str;
    }
}
