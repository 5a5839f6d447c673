package material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import colors.ColorUtils;
import resolvers.ColorResolver;
import styles.StyleAttrs;
import styles.StyleResources;
import styles.StyleableIds;
import themes.ThemeContextFactory;

public class MaterialCheckBox extends AppCompatCheckBox {
	private static final int[][] checkedStates;
	private static final int defaultStyleRes;
	private ColorStateList materialThemeTint;
	private boolean useMaterialThemeColors;

	public MaterialCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, StyleAttrs.checkboxStyle);
	}

	public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(ThemeContextFactory.wrap(context, attrs, defStyleAttr, defaultStyleRes), attrs, defStyleAttr);
		Context themedContext = this.getContext();
		TypedArray styledAttrs = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, StyleableIds.checkBox, defStyleAttr, defaultStyleRes);
		int buttonTintIndex = StyleableIds.checkBoxButtonTint;
		if (styledAttrs.hasValue(buttonTintIndex)) {
			CompoundButtonCompat.setButtonTintList(this, ColorResolver.getColorStateList(themedContext, styledAttrs, buttonTintIndex));
		}

		this.useMaterialThemeColors = styledAttrs.getBoolean(StyleableIds.checkBoxUseMaterialThemeColors, false);
		styledAttrs.recycle();
	}

	private ColorStateList getMaterialThemeColorsTintList() {
		if (this.materialThemeTint == null) {
			int[][] states = checkedStates;
			int[] stateColors = new int[states.length];
			int accent = ColorUtils.getColor(this, StyleAttrs.accentColor);
			int surface = ColorUtils.getColor(this, StyleAttrs.surfaceColor);
			int onSurface = ColorUtils.getColor(this, StyleAttrs.onSurfaceColor);
			stateColors[0] = ColorUtils.blend(surface, accent, 1.0F);
			stateColors[1] = ColorUtils.blend(surface, onSurface, 0.54F);
			stateColors[2] = ColorUtils.blend(surface, onSurface, 0.38F);
			stateColors[3] = ColorUtils.blend(surface, onSurface, 0.38F);
			this.materialThemeTint = new ColorStateList(states, stateColors);
		}

		return this.materialThemeTint;
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
			this.setUseMaterialThemeColors(true);
		}

	}

	public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
		this.useMaterialThemeColors = useMaterialThemeColors;
		ColorStateList tint;
		if (useMaterialThemeColors) {
			tint = this.getMaterialThemeColorsTintList();
		} else {
			tint = null;
		}

		CompoundButtonCompat.setButtonTintList(this, tint);
	}

	static {
		defaultStyleRes = StyleResources.defaultCheckBox;
		int[] enabledChecked = new int[]{16842910, 16842912};
		int[] enabledUnchecked = new int[]{16842910, -16842912};
		int[] disabledChecked = new int[]{-16842910, 16842912};
		checkedStates = new int[][]{enabledChecked, enabledUnchecked, disabledChecked, new int[]{-16842910, -16842912}};
	}
}
