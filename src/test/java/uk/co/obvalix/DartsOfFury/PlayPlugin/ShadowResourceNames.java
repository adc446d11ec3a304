package uk.co.obvalix.DartsOfFury.PlayPlugin;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Android looks a resource written "@type/name" up as "type/name"; Robolectric's port of that
 * lookup does not drop the "@", so this does it first (see robolectric.properties).
 */
@Implements(AssetManager.class)
public class ShadowResourceNames extends ShadowArscAssetManager14
{
	@Implementation
	protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage)
	{
		return ShadowArscAssetManager14.nativeGetResourceIdentifier(ptr, name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
	}
}
