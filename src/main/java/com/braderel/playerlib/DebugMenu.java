/*
 * Builds and handles a debug context menu for the player. onCreateContextMenu fills the menu in
 * one of two ways: with a single unlock entry when ConfigAppUi.bWithDebugOptions is false, or else
 * with device and build information, the current request bundle, statistics display choices,
 * advanced settings and help. onContextItemSelected writes the user's choice back into static
 * ConfigAppUi fields, and onCreateContextMenu reads the same fields to restore check marks each
 * time the menu is rebuilt. Item ids encode their value as groupId * 100000 plus that value, and
 * the handler recovers the value by subtracting the offset.
 */
package com.braderel.playerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;

import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.ToolKit;

import java.util.ArrayList;

import org.json.JSONObject;

class DebugMenu {

    /**
     * Group 3 is treated as a bit set. Groups -1, 4, 5 and 7 are ignored. Any other group, such as
     * 0 to 2, stores the decoded value as its single choice.
     */
    public static void onContextItemSelected(MenuItem item) {
        // Example: "Last 10 FECs" has group 2 and id 200010, so the decoded value is 200010 -
        // 200000 = 10.
        final int newValue = item.getItemId() - (item.getGroupId() * 100000);
        // There are uses a switch statement below in order to allow several values for the same submenu kind (more readable/understandable)

        if (item.getGroupId() == 3) {
            // Statistics options - toggle values
            if ((ConfigAppUi.m_displayStatisticsOptions[item.getGroupId()] & newValue) != 0)
                // This value is already activated - disable it
                ConfigAppUi.m_displayStatisticsOptions[item.getGroupId()] &= ~newValue;
            else
                // This value is not activated - enable it
                ConfigAppUi.m_displayStatisticsOptions[item.getGroupId()] |= newValue;

        } else {
            // The explicit case -1 keeps the default branch from indexing the array with -1, which
            // would throw ArrayIndexOutOfBoundsException.
            switch (item.getGroupId()) {
                // Default case for single choice submenu
                default:
                    // For group 1, "All channels" (id 100000) stores 0 and "Current channel" (id
                    // 99999) stores -1.
                    ConfigAppUi.m_displayStatisticsOptions[item.getGroupId()] = newValue;
                    break;
                case -1:
                    // Do nothing. Submenu entries only.
                    break;
                case 4:
                    // Do nothing. Informations are not clickable.
                    break;
                case 5:
                    // Do nothing. Informations are not clickable.
                    break;
                // The other group-6 entries have click listeners that return true, which consumes
                // the click under Android's menu dispatch. So only "Log to file" flips the flag
                // here.
                case 6:
                    // Advanced - toggle logging to file
                    ConfigAppUi.isLoggingToFile = !ConfigAppUi.isLoggingToFile;
                    break;
                // Player parameter ids are 200007 + i in group 7, so their decoded value is
                // negative, but it is never used.
                case 7:
                    // Do nothing. Information are not clickable.
                    break;

            }
        }
    }

    /**
     * The whole menu is rebuilt on each call. When debug options are on, player must be non-null
     * because its core configuration is read. bundleCurrentRequest may be null.
     */
    public static void onCreateContextMenu(final Context context, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, final RichPlayer player, Bundle bundleCurrentRequest) {
        // This ArrayList stores every MenuItem that represents
        // a statistic display option
        ArrayList<MenuItem> allCheckableItems = new ArrayList<MenuItem>();
        menu.setHeaderTitle("Debug Menu");

        // While locked, the menu offers only the unlock entry and returns before any other section
        // is built.
        if(!ConfigAppUi.bWithDebugOptions) {

            MenuItem unlockDebug = menu.add(6, 600004, 0, "Unlock debug");
            unlockDebug.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    ToolKitExtended.PromptString(context, new ToolKitExtended.StringSetter() {
                        @Override
                        public void setString(String value) {
                            try {
                                // The typed text is hashed and lowercased before it is stored, so
                                // checkUnlockDebug sees a lowercase hex digest rather than the
                                // text. Any exception is swallowed with no message shown.
                                ConfigAppUi.m_debugHash = ToolKitExtended.MD5(value).toLowerCase();
                                ConfigAppUi.checkUnlockDebug();
                            } catch (Exception e) {
                            }
                        }
                    }, "Unlock", "");

                    // Returning true marks the click as handled.
                    return true;
                }
            });

            return;
        }
        // Informations
        SubMenu infos = menu.addSubMenu(-1, -100, 0, "Informations ");
        {
            // Information entries all use group 4 with id 400000 plus their order, so the
            // selection handler ignores them.
            infos.add(4, 400000 + 0, 0, "Model : " + ToolKit.GetDeviceModel());
            infos.add(4, 400000 + 2, 2, "Android : " + ToolKit.GetOSVersion() + " / API " + Build.VERSION.SDK_INT);
            String appVersionString = context.getResources().getString(R.string.vogo_version_name);
            infos.add(4, 400000 + 4, 4, "AppVersion : " + appVersionString);
            infos.add(4, 400000 + 6, 6, "UUID : " + ToolKit.GenerateUUID(context));
            infos.add(4, 400000 + 8, 8, "Android Commit : " + context.getResources().getString(R.string.last_android_commit_hash));
            infos.add(4, 400000 + 10, 10, "Generic Commit : " + context.getResources().getString(R.string.last_generic_commit_hash));
            infos.add(4, 400000 + 12, 12, "NDK : " + context.getResources().getString(R.string.ndk_build_version));
            infos.add(4, 400000 + 14, 14, "SDK : " + context.getResources().getString(R.string.compileSdkVersion));
            // Add content from JSON
            JSONObject jsonObj = player.core().getConfiguration();
            if (jsonObj != null) {
                try {
                    // toString(4) pretty-prints with a four-space indent, so each key lands on its
                    // own line and becomes a separate entry. A JSONException is swallowed, leaving
                    // the list without the JSON lines.
                    String prettyString = jsonObj.toString(4);
                    String[] lines = prettyString.split("\n");
                    int i = 16;
                    // Arguments are evaluated left to right, so the id is computed before i++. The
                    // first line gets id 400016 and order 16, the next 400017 and 17.
                    for (String s : lines)
                        infos.add(4, 400000 + i, i++, s);

                } catch (Exception ignored) { /* Do nothing */ }
            } else
                infos.add(4, 400000 + 16, 16, "No JSON received.");
        }

        // Player parameters
        {
            SubMenu playerParametersMenu = menu.addSubMenu(-1, -101, 1, "Player Parameters");
            if (bundleCurrentRequest != null) {
                int i = 0;
                for (String key : bundleCurrentRequest.keySet()) {
                    // A key whose value is null is shown as "NULL". Entries follow the iteration
                    // order of the bundle's key set.
                    playerParametersMenu.add(7, 200000 + 7 + i, i, key + " : " + ((bundleCurrentRequest.get(key) != null) ? bundleCurrentRequest.get(key) : "NULL"));
                    i++;
                }
            }
        }

        // Reception Stats
        {
            // Most of statistics menu entries are checkable
            // To display informations not every option is needed
            SubMenu receptionStatsMenu = menu.addSubMenu(-1, -101, 2, "Reception Stats");
            {

                SubMenu kindOfStat = receptionStatsMenu.addSubMenu(-1, -100, 0, "Content type");
                {
                    // Video decodes to 1 and Audio to 3. The one matching
                    // m_displayStatisticsOptions[0] is checked below.
                    allCheckableItems.add(kindOfStat.add(0, 0 + 1, 0, "Video"));
                    allCheckableItems.add(kindOfStat.add(0, 0 + 3, 1, "Audio"));
                    // An exclusive group shows a single selection, matching the handler's default
                    // case, which overwrites the stored value.
                    kindOfStat.setGroupCheckable(0, true, true);
                }
                SubMenu currentStat = receptionStatsMenu.addSubMenu(-1, -101, 1, "Channel");
                {
                    allCheckableItems.add(currentStat.add(1, 0 + 100000, 0, "All channels"));
                    allCheckableItems.add(currentStat.add(1, 0 + 99999, 1, "Current channel"));
                    currentStat.setGroupCheckable(1, true, true);
                }
                SubMenu timeStat = receptionStatsMenu.addSubMenu(-1, -102, 2, "Time");
                {
                    allCheckableItems.add(timeStat.add(2, 0 + 200000, 0, "From start"));
                    allCheckableItems.add(timeStat.add(2, 0 + 200001, 1, "Last FEC"));
                    allCheckableItems.add(timeStat.add(2, 0 + 200010, 2, "Last 10 FECs"));
                    allCheckableItems.add(timeStat.add(2, 0 + 200100, 3, "Last 100 FECs"));
                    timeStat.setGroupCheckable(2, true, true);
                }
                SubMenu extraOptions = receptionStatsMenu.addSubMenu(-1, -103, 3, "Options");
                {
                    MenuItem absolute = extraOptions.add(3, (3 * 100000) + 1, 0, "Absolute Values");
                    MenuItem retransmitPipeline = extraOptions.add(3, (3 * 100000) + 2, 1, "Retransmit Pipeline");
                    MenuItem packetlossTimeline = extraOptions.add(3, (3 * 100000) + 4, 2, "Packetloss Timeline");
                    // A non-exclusive group lets each of the three bit options be on
                    // independently.
                    extraOptions.setGroupCheckable(3, true, false);

                    // Masks 1, 2 and 4 match the values decoded from ids 300001, 300002 and
                    // 300004.
                    absolute.setChecked((ConfigAppUi.m_displayStatisticsOptions[3] & 1) != 0);
                    retransmitPipeline.setChecked((ConfigAppUi.m_displayStatisticsOptions[3] & 2) != 0);
                    packetlossTimeline.setChecked((ConfigAppUi.m_displayStatisticsOptions[3] & 4) != 0);
                }
            }
            // Each item is made checkable so that the setChecked calls below show a mark.
            for (MenuItem it : allCheckableItems)
                it.setCheckable(true);

            for (MenuItem it : allCheckableItems) {
                // Example: if m_displayStatisticsOptions[2] is 10, only "Last 10 FECs" (200010 -
                // 200000) matches. If the stored value matches no item, none is checked. Items are
                // only ever set, never cleared, because the menu is freshly built.
                boolean toTest = ConfigAppUi.m_displayStatisticsOptions[it.getGroupId()] == (it.getItemId() - (it.getGroupId() * 100000));
                if (toTest)
                    it.setChecked(toTest);
            }

        }

        // Advanced
        {
            SubMenu advancedOption = menu.addSubMenu(-1, -102, 2, "Advanced");

            // This item has no listener, so a click reaches case 6 of onContextItemSelected, which
            // toggles the flag shown here.
            MenuItem logToFileItem = advancedOption.add(6, 600000, 0, "Log to file");
            logToFileItem.setCheckable(true);
            logToFileItem.setChecked(ConfigAppUi.isLoggingToFile);

            MenuItem logCatArgs = advancedOption.add(6, 600001, 1, "Logcat args");
            logCatArgs.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    ToolKitExtended.PromptString(context, new ToolKitExtended.StringSetter() {
                        @Override
                        public void setString(String value) {
                            // The text is stored as entered, including an empty string.
                            ConfigAppUi.m_logFilter = value;
                        }
                    }, "Logcat arguments", ConfigAppUi.m_logFilter);

                    return true;
                }
            });

            MenuItem ipaddr = advancedOption.add(6, 600002, 2, "JSON IP");
            ipaddr.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    ToolKitExtended.PromptString(context, new ToolKitExtended.StringSetter() {
                        @Override
                        public void setString(String value) {
                            // The config and content addresses always receive the same value.
                            ConfigAppUi.m_ipaddrConfig = value;
                            ConfigAppUi.m_ipaddrContent = value;
                        }
                    }, "Set IP", ConfigAppUi.m_ipaddrConfig);

                    return true;
                }
            });

            MenuItem projectId = advancedOption.add(6, 600003, 3, "VOGO Events project");
            projectId.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    ToolKitExtended.PromptString(context, new ToolKitExtended.StringSetter() {
                        @Override
                        public void setString(String value) {
                            int ivalue;
                            try {
                                // Non-numeric input such as "12a", or an empty string, falls back
                                // to 0.
                                ivalue = Integer.parseInt(value);
                            } catch (NumberFormatException nfe) {
                                ivalue = 0;
                            }
                            ConfigAppUi.m_vogoEventsProject = ivalue;
                        }
                    }, "Set VOGO Events project", String.valueOf(ConfigAppUi.m_vogoEventsProject));

                    return true;
                }
            });
        }

        // Help
        MenuItem help = menu.add(-1, -103, 3, "Help");
        help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // A null listener on the positive button means OK just dismisses the dialog.
                new AlertDialog.Builder(context)
                .setTitle("Help")
                .setMessage(context.getResources().getString(R.string.debug_help))
                .setPositiveButton("OK", null)
                .show()
                ;

                return true;
            }
        });
    }

    /**
     * Shows an "Unlock" dialog holding a single text field whose characters are masked.
     */
    public static void unlockProtectedInfos(final Activity context, Player m_player){

        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Unlock");

        final EditText input = new EditText(context);
        // Combining the text class with the password variation gives masked text input.
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        alert.show();
    }
}
