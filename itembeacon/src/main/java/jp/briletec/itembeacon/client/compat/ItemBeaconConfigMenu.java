/*
 * Gives Mod Menu, on the client only, a config-screen factory that builds its screen through
 * ItemBeaconConfigGui.create.
 */
package jp.briletec.itembeacon.client.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import jp.briletec.itembeacon.client.ItemBeaconConfigGui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ItemBeaconConfigMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The method reference fits ConfigScreenFactory's single method, so Mod Menu passes create
        // the parent screen.
        return ItemBeaconConfigGui::create;
    }
}
