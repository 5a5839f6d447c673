/*
 * Extends the AppCompat check box so that, when asked, its button is tinted from the Material
 * theme: enabled and checked states take the control-activated colour, and the other states take
 * the on-surface colour blended over the surface colour. The constructor reads an explicit
 * buttonTint and the useMaterialThemeColors flag from the styled attributes. When the view is
 * attached to a window, the theme-derived tint is applied only if no tint is already set. The tint
 * list is built once, on first use, and then cached in a field.
 */
package material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {
	/**
	 * Four state sets whose order matches the indices of the colour array built in
	 * getMaterialThemeColorsTintList: enabled checked, enabled unchecked, disabled checked,
	 * disabled unchecked.
	 */
	private static final int[][] checkedStates;
	private static final int defaultStyleRes;
	/**
	 * Built lazily on the first call to getMaterialThemeColorsTintList and reused afterwards, so
	 * theme colours are read only once per view.
	 */
	private ColorStateList materialThemeTint;
	private boolean useMaterialThemeColors;

	public MaterialCheckBox(Context context, AttributeSet attrs) {
		// Delegates with the theme's checkboxStyle attribute as the default style attribute.
		this(context, attrs, R.attr.checkboxStyle);
	}

	public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		// The context is wrapped with the theme overlay before super runs, so getContext() returns
		// the themed context that is then used to resolve attributes.
		super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defaultStyleRes), attrs, defStyleAttr);
		Context themedContext = this.getContext();
		TypedArray styledAttrs = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defaultStyleRes);
		int buttonTintIndex = R.styleable.MaterialCheckBox_buttonTint;
		// Only an explicit buttonTint is applied; without one the tint stays null, which lets
		// onAttachedToWindow apply the theme colours later.
		if (styledAttrs.hasValue(buttonTintIndex)) {
			CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, styledAttrs, buttonTintIndex));
		}

		this.useMaterialThemeColors = styledAttrs.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
		// Recycled only after both attributes have been read, because a TypedArray must not be
		// used once recycled.
		styledAttrs.recycle();
	}

	private ColorStateList getMaterialThemeColorsTintList() {
		if (this.materialThemeTint == null) {
			int[][] states = checkedStates;
			int[] stateColors = new int[states.length];
			int accent = MaterialColors.getColor(this, R.attr.colorControlActivated);
			int surface = MaterialColors.getColor(this, R.attr.colorSurface);
			int onSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
			// Enabled checked: the accent at full opacity layered over the surface.
			stateColors[0] = MaterialColors.layer(surface, accent, 1.0F);
			// Enabled unchecked: on-surface at 54% over the surface. Both disabled states below
			// use 38% regardless of checked state.
			stateColors[1] = MaterialColors.layer(surface, onSurface, 0.54F);
			stateColors[2] = MaterialColors.layer(surface, onSurface, 0.38F);
			stateColors[3] = MaterialColors.layer(surface, onSurface, 0.38F);
			this.materialThemeTint = new ColorStateList(states, stateColors);
		}

		return this.materialThemeTint;
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// An explicit tint from XML or code wins, because the theme tint is applied only while the
		// current button tint is null.
		if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
			this.setUseMaterialThemeColors(true);
		}

	}

	/**
	 * Passing false clears the button tint to null instead of restoring any earlier explicit tint.
	 */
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
		defaultStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
		int[] enabledChecked = new int[]{android.R.attr.state_enabled, android.R.attr.state_checked};
		int[] enabledUnchecked = new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked};
		int[] disabledChecked = new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked};
		// Each set fully specifies enabled and checked, so exactly one of the four matches any
		// combination of those two states.
		checkedStates = new int[][]{enabledChecked, enabledUnchecked, disabledChecked, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
	}
}
