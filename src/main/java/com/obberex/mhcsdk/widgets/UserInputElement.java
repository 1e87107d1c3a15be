/*
 * Builds and drives one form input from a JSON item description. loadData copies the item's
 * attributes and validation rules into fields. createOrLoadUserInputElement then shows the one
 * layout block that fits the data and display type (image, checkbox, tile list, spinner or text
 * field) and calls loadInitialValue to fill it from the stored answers. The widget references kept
 * from that call decide how getValueAsText reads the current value, and validate, hasValueChanged
 * and getFormattedAnswer all start from that text. loadData must run before
 * createOrLoadUserInputElement. displayError, clearError and the unknown-selector checks need the
 * view that call stored.
 */
package com.obberex.mhcsdk.widgets;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.UIHelper;
import com.obberex.mhcsdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one element's configuration, the views bound to it and the value it was loaded with;
 * initialValueText is the baseline that change detection compares against.
 */
@SuppressWarnings("unused")
public class UserInputElement {

	private static final String TAG = "UserInputElement";

	/**
	 * Becomes the tag of the text field and is returned by getId.
	 */
	private int id;

	//
	// JSON Attribute Names
	//

	private String itemID = "";
	private String label = "";
	private String helpText = "";
	private String placeholderText = "";
	/**
	 * Items without a dataType key are treated as plain text fields.
	 */
	private String dataType = "text";
	/**
	 * Only the value "selection" changes the layout; any other value, including the empty default,
	 * leaves the choice to dataType.
	 */
	private String displayType = "";
	/**
	 * A value above 1 turns the text field into a fixed-height multi-line field.
	 */
	private int numOfLines = 1;

	/**
	 * Number of tiles per table row in list style; loadSelectionList divides by it to get each
	 * cell's weight, so it must not be zero.
	 */
	int numberOfColumns = 1;
	/**
	 * Each object may carry itemLine1 (shown text), itemID, selected and leading/trailing icon and
	 * image attributes.
	 */
	private JSONArray selectionItems; // array of objects

	boolean selectionRequired = false;
	boolean multipleSelectionAllowed = false;

	/**
	 * Filled in item order by loadSelectionList; click handling, loadInitialValue, getValueAsText
	 * and getFormattedAnswer all walk this list.
	 */
	ArrayList <PageLayoutElementTile> selectionTiles = new ArrayList<PageLayoutElementTile>();
	String selectionStyle = SELECTIONSTYLE_LIST;
	/**
	 * Count of selected list tiles. The click handler, clearOtherSelections and loadInitialValue
	 * keep it current, and validate reads it for list-style selections.
	 */
	int numSelections = 0;
	String code = null;
	String fieldData = null;

	/**
	 * Array of {dataType, value} objects; null means no stored answer, which makes
	 * loadInitialValue clear the field.
	 */
	private JSONArray currentAnswers;

	boolean isAutoSubmit = false;
	boolean required = false;
	/**
	 * Forced to false for boolean and selection elements, so the unknown checkbox can only appear
	 * on text-type fields.
	 */
	boolean displayUnknownSelector = false;


	//
	// Local variables
	//

	boolean isUnknown = false;
	/**
	 * Only read and written through isMultiElement and setMultiElement.
	 */
	boolean isMultiElement = false;
	/**
	 * Text form of the value as loaded. hasValueChanged compares it with getValueAsText. For list
	 * selections it holds the space-separated itemIDs of the initially selected tiles.
	 */
	String initialValueText = "";

	EditText userInputView = null;
	Spinner dropdown;
	/**
	 * Maps each dropdown entry's shown text to its itemID, or to the text itself when the item has
	 * no itemID.
	 */
	HashMap<String, String> selectionIdMap;
	CustomCheckBox checkboxView;
	ImageView imagePreview = null;

	//
	// JSON attribute names from validation object
	//

	boolean nullAllowed = true;
	String nullErrorMessage = "value cannot be null";
	/**
	 * Kept as an object because validate reads "allowed" and "errorMessage" from it directly.
	 */
	JSONObject nullCheck = null;
	JSONObject rangeCheck = null;
	String rangeErrorMessage = "value out of range";
	View.OnClickListener unknownListener;
	ValueChangedListener valueChangedListener;

	/**
	 * Attached to the text field only while the view is being built, so setTextWatcher has to be
	 * called before createOrLoadUserInputElement.
	 */
	TextWatcher textWatcher = null;
	/**
	 * When true, getValueAsText reports "true" for an image element and getImageFileToSave returns
	 * null.
	 */
	boolean deleteImage = false;

	File imageFile = null;
	String savedImageURL = "";

	/**
	 * Root view from the most recent createOrLoadUserInputElement call; it stays null until then,
	 * and the error and unknown helpers look up their child views in it.
	 */
	View userElementView;

	/**
	 * The data-type constants are compared with dataType; SELECTION is compared with displayType.
	 */
	public static final String TEXT = "text";
	public static final String NUMBER = "number";
	public static final String IMAGE = "image";
	public static final String MULTI_LINE = "multipleLine";
	public static final String DATE = "date";
	public static final String BOOLEAN = "boolean";
	public static final String SELECTION = "selection";

	public static final String SELECTIONSTYLE_LIST = "list";
	public static final String SELECTIONSTYLE_DROPDOWN = "dropDown";

	public UserInputElement () {

	}

	/**
	 * Copies only keys that are present, so missing keys keep the defaults or earlier values. A
	 * value of the wrong JSON type throws JSONException to the caller. A non-numeric numberOfLines
	 * string throws NumberFormatException from Integer.parseInt.
	 */
	public void loadData(JSONObject uiObject) throws JSONException {

		if (uiObject.has("itemID")) itemID = uiObject.getString("itemID");
		if (uiObject.has("label")) label = uiObject.getString("label");
		if (uiObject.has("dataType")) dataType = uiObject.getString("dataType");
		if (uiObject.has("displayType")) displayType = uiObject.getString("displayType");
		if (uiObject.has("selectionStyle")) selectionStyle = uiObject.getString("selectionStyle");
		if (uiObject.has("placeholder")) placeholderText = uiObject.getString("placeholder");
		if (uiObject.has("helpText")) helpText = uiObject.getString("helpText");

		if (uiObject.has("numberOfLines")) {
			String numberOfLinessStr = uiObject.getString("numberOfLines");
			// An empty string keeps the single-line default instead of failing in parseInt.
			if (!numberOfLinessStr.isEmpty()) {
				numOfLines = Integer.parseInt(numberOfLinessStr);
			}
		}

		if (uiObject.has("numberOfColumns")) numberOfColumns = uiObject.getInt("numberOfColumns");
		if (uiObject.has("selectionRequired")) selectionRequired = uiObject.getBoolean("selectionRequired");
		if (uiObject.has("multipleSelectionAllowed")) multipleSelectionAllowed = uiObject.getBoolean("multipleSelectionAllowed");

		if (uiObject.has("selectionItems")) selectionItems = uiObject.getJSONArray("selectionItems");
		if (uiObject.has("code")) code = uiObject.getString("code");
		if (uiObject.has("fieldData")) fieldData = uiObject.getString("fieldData");

		if (uiObject.has("currentAnswers")) currentAnswers = uiObject.getJSONArray("currentAnswers");

		// Validation settings
		if (uiObject.has("validation")) {
			// Only the error messages and the allowed flag are copied here; validate reads the min
			// and max bounds from rangeCheck when it runs.
			JSONObject validationObj = uiObject.getJSONObject("validation");

			if (validationObj.has("nullCheck")) {
				nullCheck = validationObj.getJSONObject("nullCheck");
				if (nullCheck.has("allowed")) nullAllowed = nullCheck.getBoolean("allowed");
				if (nullCheck.has("errorMessage")) nullErrorMessage = nullCheck.getString("errorMessage");

			}
			if (validationObj.has("rangeCheck")) {
				rangeCheck = validationObj.getJSONObject("rangeCheck");
				if (rangeCheck.has("errorMessage")) rangeErrorMessage = rangeCheck.getString("errorMessage");
			}
		}	// end if

		if (uiObject.has("required")) required = uiObject.getBoolean("required");
		if (uiObject.has("displayUnknownSelector")) displayUnknownSelector = uiObject.getBoolean("displayUnknownSelector");

	}

	@SuppressLint("ClickableViewAccessibility")
	public View createOrLoadUserInputElement(final Context context, View inputView) {
		View myView = inputView;

		if (myView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated without a parent; the caller is expected to add the returned view to its
			// container.
			myView = inflater.inflate(R.layout.lib_page_ui_element_layout, null);
		}

		// Stored so displayError, clearError, setUnknown and getValueAsText can find child views
		// later.
		userElementView = myView;

		View textInputBlock = myView.findViewById(R.id.textInputBlock);
		View booleanInputBlock = myView.findViewById(R.id.booleanInputBlock);
		View imageInputBlock = myView.findViewById(R.id.imageInputBlock);
		View scrollViewBlock = myView.findViewById(R.id.listInputBlock);
		View spinnerBlock =	 myView.findViewById(R.id.dropDownInputBlock);



		// No child widget is stored for images, so getValueAsText reaches its image branch through
		// dataType alone.
		if (dataType.equals(IMAGE)) {
			imageInputBlock.setVisibility(View.VISIBLE);
			booleanInputBlock.setVisibility(View.GONE);
			textInputBlock.setVisibility(View.GONE);

		} else {
			if (dataType.equals(BOOLEAN)) {
				// Boolean elements never show the unknown selector or the required asterisk,
				// whatever the JSON said.
				displayUnknownSelector = false;
				required = false;
				if (!label.isEmpty()) {
					TextView booleanLabelView = (TextView) myView.findViewById(R.id.ui_bool_label);
					ThemeManager.makeInputBooleanLabel(booleanLabelView);
					booleanLabelView.setText(label);
				}
				// checkboxView is only assigned here, so a non-null value marks a boolean element
				// for getValueAsText and hasValueChanged.
				checkboxView = (CustomCheckBox) myView.findViewById(R.id.ui_checkbox);

				booleanInputBlock.setVisibility(View.VISIBLE);
				textInputBlock.setVisibility(View.GONE);
				imageInputBlock.setVisibility(View.GONE);


			} else if (displayType.equals(SELECTION) &&	selectionStyle.equals(SELECTIONSTYLE_LIST) ) {

				displayUnknownSelector = false;
				TextView labelView = (TextView) myView.findViewById(R.id.ui_list_label);
				ThemeManager.makeInputFieldLabel(labelView);

				if (!label.isEmpty()) {

					labelView.setText(label);
					setRequiredIconIfNecessary(labelView);
					labelView.setVisibility(View.VISIBLE);
				} else {
					labelView.setVisibility(View.GONE);
				}

				booleanInputBlock.setVisibility(View.GONE);
				textInputBlock.setVisibility(View.GONE);
				imageInputBlock.setVisibility(View.GONE);
				scrollViewBlock.setVisibility(View.VISIBLE);

				// Builds the tile grid and records which tiles start out selected.
				loadSelectionList(context, scrollViewBlock);

			} else if (displayType.equals(SELECTION) &&	selectionStyle.equals(SELECTIONSTYLE_DROPDOWN) ) {

				displayUnknownSelector = false;
				TextView labelView = (TextView) myView.findViewById(R.id.ui_dropdown_label);
				ThemeManager.makeInputFieldLabel(labelView);

				if (!label.isEmpty()) {

					labelView.setText(label);
					setRequiredIconIfNecessary(labelView);
					labelView.setVisibility(View.VISIBLE);
				} else {
					labelView.setVisibility(View.GONE);
				}

				booleanInputBlock.setVisibility(View.GONE);
				textInputBlock.setVisibility(View.GONE);
				imageInputBlock.setVisibility(View.GONE);
				scrollViewBlock.setVisibility(View.GONE);
				spinnerBlock.setVisibility(View.VISIBLE);

				// dropdown is only assigned here; getValueAsText and loadInitialValue use it for
				// dropdown elements.
				dropdown = (Spinner) myView.findViewById(R.id.ui_spinner);
				ThemeManager.styleDropDownField(dropdown, Theme.FIELD, false);
				List<String> list = new ArrayList<>();

				if (this.selectionItems != null) {

					try {
						// The map is rebuilt on each call, so entries from an earlier binding do
						// not carry over.
						selectionIdMap = new HashMap<>();

						for (int selectionIndex = 0; selectionIndex < this.selectionItems.length(); selectionIndex++ ) {

							JSONObject selectionObject = this.selectionItems.getJSONObject(selectionIndex);

							if (selectionObject.has("itemLine1")) {
								String selection = selectionObject.getString("itemLine1");

								//If first selection is not empty, include an empty selection at the beginning of the list
								if(selectionIndex == 0 && !selection.isEmpty()) {
									// A blank first entry lets the spinner start with nothing
									// chosen. Items ["Red","Blue"] become ["", "Red", "Blue"], and
									// "" maps to "". getValueAsText then returns "" until the user
									// picks an item, which validate rejects when selectionRequired
									// is set. If the first item has no itemLine1, no blank entry
									// is added.
									selectionIdMap.put("","");
									list.add("");
								}

								list.add(selection);

								if (selectionObject.has("itemID")) {
									// Two items with the same text share one key, so the later
									// itemID replaces the earlier one.
									selectionIdMap.put(selection, selectionObject.getString("itemID"));

								}
								else {
									selectionIdMap.put(selection, selection);
								}
							}
						}


					}
					catch (Exception e) {
						// A malformed item stops the loop. Entries added before it are kept, and
						// the adapter is still built from them.
						Log.e(TAG, e.toString());
					}
				}

				ArrayAdapter<String> dataAdapter = new ArrayAdapter<> (context, android.R.layout.simple_spinner_item, list);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				dropdown.setAdapter(dataAdapter);


				// Restyles the shown item and notifies the value listener on each selection;
				// clearing the selection sends no notice.
				dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						ThemeManager.styleSpinnerSelectedItem((TextView) view);

						if (UserInputElement.this.valueChangedListener != null) {
							UserInputElement.this.valueChangedListener.processValueChanged();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});



			} else {

				// this is not BOOLEAN or list or spinner, so it's a text input (it may or may not have a placeholder (hint)

				textInputBlock.setVisibility(View.VISIBLE);
				booleanInputBlock.setVisibility(View.GONE);
				imageInputBlock.setVisibility(View.GONE);
				TextView labelView = (TextView) myView.findViewById(R.id.ui_label);

				if (!label.isEmpty()) {
					ThemeManager.makeInputFieldLabel(labelView);
					labelView.setText(label);
					setRequiredIconIfNecessary(labelView);
					labelView.setVisibility(View.VISIBLE);
				} else {
					labelView.setVisibility(View.GONE);
				}

				// userInputView is only assigned in the text branch; a non-null value is how
				// getValueAsText and hasValueChanged recognise a text-type element.
				userInputView = (EditText) myView.findViewById(R.id.ui_input);
				userInputView.setTag(getId());
				ThemeManager.styleInputField(userInputView, Theme.FIELD,false);
				userInputView.setHint(placeholderText);
				userInputView.setLines(numOfLines);

				// Skips the repeat when label and help text are equal. Label "Age" with help
				// "Years" gives "Age Years"; with empty help text it gives "Age " with a trailing
				// space.
				final String contentDescription = (label.equals(helpText) ? label : label + " " + helpText);
				userInputView.setContentDescription(contentDescription);

				// Any editor action hides the keyboard, moves focus to the next focusable view to
				// the right if one exists, and clears focus here. Returning true consumes the
				// action.
				userInputView.setOnEditorActionListener (new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Hide the keyboard and move focus to the next view on the right
						InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
						View next = v.focusSearch(View.FOCUS_RIGHT);

						if (next != null) {
							next.requestFocus();
						}

						v.clearFocus();

						return true;
					}
				});

				// An error shown by displayError disappears as soon as the field loses focus.
				userInputView.setOnFocusChangeListener ((v, hasFocus) -> {

                    if (!hasFocus) {
                        clearError();
                    }
                });

				if (dataType.equals(NUMBER)) {
					// Numeric keypad that also allows a decimal point; validate later parses the
					// text with Double.parseDouble.
					userInputView.setInputType (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

				} else {
					// Minimum and maximum lines are both pinned, so the field keeps a fixed height
					// of numOfLines rows.
					if (numOfLines > 1) {
						userInputView.setMinLines(numOfLines);
						userInputView.setMaxLines(numOfLines);
						userInputView.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

					} else {
						userInputView.setInputType (InputType.TYPE_CLASS_TEXT);
					}

				}

				if (dataType.equals(DATE)) {
					// Date fields open a date picker on touch. Other types set the listener to
					// null so a reused view drops one left from an earlier binding.
					userInputView.setOnTouchListener(new TouchListener());
				} else {
					userInputView.setOnTouchListener(null);
				}



				// Checking the box marks the value unknown, clears the text and disables the
				// field; unchecking enables it again. Any external unknownListener is notified
				// after the state change.
				if (displayUnknownSelector) {
					// add to input block
					CheckBox unknownCkView = (CheckBox) myView.findViewById(R.id.unknown_ckView);

					unknownCkView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (((CheckBox)v).isChecked()) {
								isUnknown = true;
								userInputView.setText(""); // clear field
								userInputView.setEnabled(false);
							} else {
								isUnknown = false;
								userInputView.setEnabled(true);
							}
							if (unknownListener!= null) {
								unknownListener.onClick(v);
							}
						}
					});

					unknownCkView.setVisibility(View.VISIBLE);
					ThemeManager.styleCheckmark(context, unknownCkView, Theme.INPUT_FIELD_HINT);
				}	// end if unknown


				// The watcher is added before loadInitialValue runs below, so it also sees the
				// text set from stored answers.
				if (textWatcher != null) {
					userInputView.addTextChangedListener(textWatcher);
				}

			}

		}

		// Display help message under Input field
		TextView helpView = (TextView) myView.findViewById(R.id.ui_help_mesg);

		// Help text is shown under every input type, not only text fields.
		if (!helpText.isEmpty()) {
			ThemeManager.makeInputFieldHint(helpView);
			helpView.setText(helpText);
			helpView.setVisibility(View.VISIBLE);
		} else {
			helpView.setVisibility(View.GONE);
		}


		// Must come after the widgets are looked up, since it writes stored answers into them.
		loadInitialValue();

		return myView;

	}


	/**
	 * Does nothing until a view has been built.
	 */
	public void requestFocus() {
		if (userElementView != null) {
			userElementView.requestFocus(View.FOCUS_DOWN);
		}
	}

	public void clearFocus() {
		if (userElementView != null) {
			userElementView.clearFocus();
		}
	}

	/**
	 * Appends " *" and colours only the asterisk. For label "Age" (length 3) the text is "Age *"
	 * and the span covers index 4 to 5, the '*'. When the theme returns -1 the asterisk keeps the
	 * label colour. Callers set the plain label first; this replaces it only for required fields.
	 */
	private void setRequiredIconIfNecessary(TextView labelTextView) {
		if (required || selectionRequired) {
			SpannableStringBuilder labelWithRequired = new SpannableStringBuilder(this.label + " *");
			int red = ThemeManager.getFontAttribute(Theme.INPUT_FIELD_ALERT, Theme.FONT_COLOR);

			if (red != -1) {
				labelWithRequired.setSpan(new ForegroundColorSpan(red), this.label.length()+1, this.label.length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			labelTextView.setText(labelWithRequired);
		}
	}


	/**
	 * Lays the tiles out in a TableLayout with numberOfColumns cells per row. A thin, a 2-pixel
	 * and a thin horizontal separator go before the first row and after each full row, with
	 * 1-pixel vertical separators between cells. A short last row is padded with blank cells. For
	 * example, 5 items in 2 columns give rows [1,2], [3,4] and [5, blank]. It also sets
	 * initialValueText and numSelections from the items' "selected" flags.
	 */
	private void loadSelectionList(final Context context, View listLayout) {

		if (this.selectionItems != null) {

			// Each cell gets an equal share of the row width; 3 columns give a weight of about
			// 0.333 with a base width of 0.
			final float columnWeight = (float)1 / numberOfColumns;
			final TableRow.LayoutParams cellLP = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT,columnWeight);
			final ViewGroup.LayoutParams rowHsepLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
			final TableRow.LayoutParams columnVsepLP = new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
			final ViewGroup.LayoutParams pageTilesCategorySeparatorLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);

			int colNumber = 0;

			final TableLayout itemsTableView = (TableLayout) listLayout.findViewById(R.id.itemsTableView);

			TableRow row;
			View rowSeparator;
			View columnSeparator;
			PageLayoutElementTile tile;
			TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);

			rowSeparator = new View(context);
			rowSeparator.setLayoutParams(rowHsepLP);
			rowSeparator.setTag("vDiv");
			itemsTableView.addView(rowSeparator);

			rowSeparator = new View(context);
			rowSeparator.setLayoutParams(pageTilesCategorySeparatorLP);
			rowSeparator.setTag("divider");
			itemsTableView.addView(rowSeparator);

			rowSeparator = new View(context);
			rowSeparator.setLayoutParams(rowHsepLP);
			rowSeparator.setTag("vDiv");
			itemsTableView.addView(rowSeparator);

			row = new TableRow(context);
			row.setLayoutParams(trlp);
			itemsTableView.addView(row);

			for (int selectionIndex = 0; selectionIndex < this.selectionItems.length(); selectionIndex++ ) {

				try {

					JSONObject tileObj = this.selectionItems.getJSONObject(selectionIndex);

					// Each item gets a new tile configured from the keys present in its JSON
					// object.
					tile = new PageLayoutElementTile(context, true);

					if (tileObj.has("itemLine1")) tile.setCenterText(tileObj.getString("itemLine1"));
					if (tileObj.has("itemID")) tile.setItemID(tileObj.getString("itemID"));

					if (tileObj.has("leadingSelectedIcon")) tile.setLeadingSelectedIcon(tileObj.getString("leadingSelectedIcon"));
					if (tileObj.has("leadingDeselectedIcon")) tile.setLeadingDeselectedIcon(tileObj.getString("leadingDeselectedIcon"));

					if (tileObj.has("leadingSelectedImageURL")) tile.setLeadingSelectedImageURL(tileObj.getString("leadingSelectedImageURL"));
					if (tileObj.has("leadingDeselectedImageURL")) tile.setLeadingDeselectedImageURL(tileObj.getString("leadingDeselectedImageURL"));
					if (tileObj.has("leadingSelectedImageWidth")) tile.setLeadingSelectedImageWidth(tileObj.getInt("leadingSelectedImageWidth"));
					if (tileObj.has("leadingDeselectedImageWidth")) tile.setLeadingDeselectedImageWidth(tileObj.getInt("leadingDeselectedImageWidth"));
					if (tileObj.has("leadingSelectedImageHeight")) tile.setLeadingSelectedImageHeight(tileObj.getInt("leadingSelectedImageHeight"));
					if (tileObj.has("leadingDeselectedImageHeight")) tile.setLeadingDeselectedImageHeight(tileObj.getInt("leadingDeselectedImageHeight"));

					if (tileObj.has("trailingSelectedIcon")) tile.setTrailingSelectedIcon(tileObj.getString("trailingSelectedIcon"));
					if (tileObj.has("trailingDeselectedIcon")) tile.setTrailingDeselectedIcon(tileObj.getString("trailingDeselectedIcon"));

					if (tileObj.has("trailingSelectedImageURL")) tile.setTrailingSelectedImageURL(tileObj.getString("trailingSelectedImageURL"));
					if (tileObj.has("trailingDeselectedImageURL")) tile.setTrailingDeselectedImageURL(tileObj.getString("trailingDeselectedImageURL"));
					if (tileObj.has("trailingSelectedImageWidth")) tile.setTrailingSelectedImageWidth(tileObj.getInt("trailingSelectedImageWidth"));
					if (tileObj.has("trailingDeselectedImageWidth")) tile.setTrailingDeselectedImageWidth(tileObj.getInt("trailingDeselectedImageWidth"));
					if (tileObj.has("trailingSelectedImageHeight")) tile.setTrailingSelectedImageHeight(tileObj.getInt("trailingSelectedImageHeight"));
					if (tileObj.has("trailingDeselectedImageHeight")) tile.setTrailingDeselectedImageHeight(tileObj.getInt("trailingDeselectedImageHeight"));

					if (tileObj.has("selected")) {
						// Selected itemIDs are appended with a trailing space and the string is
						// trimmed after the loop, giving for example "12 15" when tiles 12 and 15
						// start selected.
						boolean selectedStatus = Utils.parseJSONBoolean(tileObj, "selected", false);
						tile.setSelected(selectedStatus);

						if (selectedStatus) {
							initialValueText += (tile.itemID + " ");
						}
					}

					// Counts from the tile's actual state after setup, so the count matches what
					// is displayed.
					if (tile.isSelected()) numSelections++;

					tile.setVisibility(View.VISIBLE);
					tile.displayState();

					selectionTiles.add(tile);

					// Toggles the tile and adjusts the count. In single-select mode it then
					// deselects every other tile, and clearOtherSelections resets the count to 1
					// or 0. The value listener is notified last, after all state is settled.
					tile.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PageLayoutElementTile clickedTile = (PageLayoutElementTile) v;

							clickedTile.toggleState();

							if (clickedTile.isSelected()) {
								numSelections++;
							} else {
								numSelections--;
							}

							if (!multipleSelectionAllowed) {
								clearOtherSelections(clickedTile);
							}

							if (valueChangedListener != null) {
								valueChangedListener.processValueChanged();
							}

						}
					});

					tile.setLayoutParams(cellLP);
					row.addView(tile);

					colNumber++;

					// When a row is full, the separators are added. A new row is opened only while
					// items remain, so no empty row trails the last full one.
					if (colNumber == numberOfColumns) {

						rowSeparator = new View(context);
						rowSeparator.setLayoutParams(rowHsepLP);
						rowSeparator.setTag("vDiv");
						itemsTableView.addView(rowSeparator);

						rowSeparator = new View(context);
						rowSeparator.setLayoutParams(pageTilesCategorySeparatorLP);
						rowSeparator.setTag("divider");
						itemsTableView.addView(rowSeparator);

						rowSeparator = new View(context);
						rowSeparator.setLayoutParams(rowHsepLP);
						rowSeparator.setTag("vDiv");
						itemsTableView.addView(rowSeparator);

						if (selectionTiles.size() < this.selectionItems.length()) {
							row = new TableRow(context);
							row.setLayoutParams(trlp);
							itemsTableView.addView(row);
						}

						colNumber = 0;
					}
					else {
						// A vertical separator follows each tile that does not end its row.
						columnSeparator = new View(context);
						columnSeparator.setTag("hDiv");
						columnSeparator.setLayoutParams(columnVsepLP);
						row.addView(columnSeparator);
					}
				}
				catch (Exception e) {
					Log.e(TAG, e.toString());
				}

			}
			initialValueText = initialValueText.trim();

			// Pads the last partial row. With 5 items in 2 columns, colNumber is 1 here, so one
			// blank cell and one separator are added.
			if (colNumber != 0 && colNumber < numberOfColumns) {
				while (colNumber < numberOfColumns) {

					View cview = new View(context);
					cview.setLayoutParams(cellLP);
					row.addView(cview);

					columnSeparator = new View(context);
					columnSeparator.setTag("hDiv");
					columnSeparator.setLayoutParams(columnVsepLP);
					row.addView(columnSeparator);

					colNumber++;
				}

			}
		}
	}

	/**
	 * Deselects every tile whose itemID differs from the clicked tile's; tiles that share its
	 * itemID are left as they are. The count is then taken from the clicked tile alone, so
	 * deselecting the only selected tile leaves 0.
	 */
	private void clearOtherSelections(PageLayoutElementTile currentlySelectedTile) {

		for (PageLayoutElementTile tile : this.selectionTiles) {

			if (!tile.getItemID().equals(currentlySelectedTile.getItemID())) {
				if (tile.isSelected()) {
					tile.setSelected(false);
					tile.displayState();
				}
			}
		}
		numSelections = currentlySelectedTile.isSelected() ? 1 : 0;
	}


	/**
	 * Hides the help text and shows errorMessage in the alert area that matches the layout:
	 * dropdown, list or the default text-field area. It also announces the message for
	 * accessibility. userElementView must already exist. A text field is restyled with the error
	 * flag set.
	 */
	public void displayError(final String errorMessage) {

		TextView labelView_help = (TextView) this.userElementView.findViewById(R.id.ui_help_mesg);
		labelView_help.setVisibility(View.GONE);
		TextView errMsgView = (TextView) this.userElementView.findViewById(R.id.ui_err_mesg);
		Icon alertIcon = (Icon) this.userElementView.findViewById(R.id.ui_alertIcon);
		View alertLayout = this.userElementView.findViewById(R.id.ui_alert_layout);

		if (this.displayType.equals(SELECTION)) {

			if (this.selectionStyle.equals(SELECTIONSTYLE_DROPDOWN)) {
				errMsgView = (TextView) this.userElementView.findViewById(R.id.ui_dropdown_err_mesg);
				alertIcon = (Icon) this.userElementView.findViewById(R.id.ui_dropdown_alertIcon);
				alertLayout = this.userElementView.findViewById(R.id.ui_dropdown_alert_layout);
			}
			else {
				errMsgView = (TextView) this.userElementView.findViewById(R.id.ui_list_err_mesg);
				alertIcon = (Icon) this.userElementView.findViewById(R.id.ui_list_alertIcon);
				alertLayout = this.userElementView.findViewById(R.id.ui_list_alert_layout);

			}
		}


		errMsgView.setText(errorMessage);

		errMsgView.announceForAccessibility(errorMessage);

		ThemeManager.makeInputFieldAlert(errMsgView);

		ThemeManager.setIcon(alertIcon, Theme.ALERT_ICON, false);

		alertLayout.setVisibility(View.VISIBLE);

		if (userInputView != null) {
			ThemeManager.styleInputField(userInputView, Theme.FIELD, true);
		}

	}



	/**
	 * Hides all three alert areas whatever the type, so it is harmless to call for any element.
	 * Help text comes back only when there is some, and a text field is restyled without the error
	 * flag.
	 */
	public void clearError() {

		if (!helpText.isEmpty()) {
			TextView labelView = (TextView) this.userElementView.findViewById(R.id.ui_help_mesg);
			labelView.setVisibility(View.VISIBLE);
		}

		this.userElementView.findViewById(R.id.ui_alert_layout).setVisibility(View.GONE);
		this.userElementView.findViewById(R.id.ui_list_alert_layout).setVisibility(View.GONE);
		this.userElementView.findViewById(R.id.ui_dropdown_alert_layout).setVisibility(View.GONE);

		if (this.userInputView != null) ThemeManager.styleInputField(userInputView, Theme.FIELD,false);

	}

	/**
	 * Opens the date picker on the first touch and returns false, so the EditText still handles
	 * the touch as usual, for example for focus.
	 */
	private class TouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (dataType.equals(DATE)) { // put up calendar
					showCalendar((EditText) v);
				}
			}
			return false;
		}
	}

	/**
	 * Keeps the unknown checkbox, the field's enabled state and isUnknown in step, and clears the
	 * text when the value is set to unknown. It needs the built view and a text field, which only
	 * the text branch with the unknown selector provides.
	 */
	private void setUnknown(boolean setValue) {
		CheckBox unknownCkView = (CheckBox) this.userElementView.findViewById(R.id.unknown_ckView);
		unknownCkView.setChecked(setValue);
		this.userInputView.setEnabled(!setValue);
		isUnknown = setValue;
		if (setValue) {
			this.userInputView.setText("");
		}

	}

	private void loadInitialValue() {

		// List selections: sync the existing tiles with the "selected" flags in selectionItems.
		// All other fields are loaded from currentAnswers, or cleared when there are none.
		if (this.displayType.equals(SELECTION) &&	this.selectionStyle.equals(SELECTIONSTYLE_LIST) && this.selectionItems != null)  {
			// Matches items to existing tiles by itemID and changes only tiles whose state
			// differs. Items with no matching tile are ignored, and so are malformed items.
			for (int selectionIndex = 0; selectionIndex < this.selectionItems.length(); selectionIndex++) {
				try {
					JSONObject tileObj = this.selectionItems.getJSONObject(selectionIndex);
					String tileItemID = "";
					boolean selected = false;

					if (tileObj.has("itemID")) tileItemID = tileObj.getString("itemID");
					if (tileObj.has("selected")) selected = Utils.parseJSONBoolean(tileObj, "selected", false);

					PageLayoutElementTile tileFound = null;

					for (PageLayoutElementTile tile : this.selectionTiles) {
						if (tile.getItemID().equals(tileItemID)) {
							tileFound = tile;
							break;
						}
					}
					if (tileFound != null && tileFound.isSelected() != selected) {
						tileFound.setSelected(selected);
						tileFound.displayState();
					}
				} catch (Exception e) {
				}
			}
			// Recounted from the tiles so numSelections matches what is shown after the sync.
			numSelections = 0;
			for (PageLayoutElementTile tile : this.selectionTiles) {
				if (tile.isSelected()) numSelections++;
			}

		}
		else {


			// With no stored answers, the text field and checkbox are emptied and the baseline
			// becomes "", so any later input counts as a change.
			if (currentAnswers == null) {
				if (userInputView != null) userInputView.getText().clear();
				if (checkboxView != null) checkboxView.setChecked(false);

				if (this.displayType.equals(SELECTION) &&	this.selectionStyle.equals(SELECTIONSTYLE_LIST)  && this.selectionItems != null)  {
					for (PageLayoutElementTile tile : this.selectionTiles) {
						if (tile.isSelected()) {
							tile.setSelected(false);
							tile.displayState();
						}
					}
					numSelections = 0;
				}

				initialValueText = "";
				return;
			}

			// Answers are applied in order, so when several match the element's dataType the last
			// one wins. An answer missing dataType throws, is logged and is skipped.
			for (int i = 0; i < currentAnswers.length(); i++) {

				try {
					JSONObject currentAnswersObject = currentAnswers.getJSONObject(i);
					String answerDataType = currentAnswersObject.getString("dataType");

					if (answerDataType.equals("unknown")) {
						// An "unknown" answer marks the value unknown even without the selector;
						// isValueUnknown then reports unknown while the text field stays empty.
						isUnknown = true;
						initialValueText = "unknown";
					}

					if (displayUnknownSelector) {
						// With the selector shown, an unknown answer checks the box and skips
						// filling the widget. Any other answer unchecks it.
						if (answerDataType.equals("unknown")) {
							setUnknown(true);
							continue;
						} else {
							setUnknown(false);
						}
					}

					if (dataType.equals(currentAnswersObject.getString("dataType"))) {

						if (dataType.equals(TEXT) && userInputView != null) {

							String value = Utils.parseJSON(currentAnswersObject, "value", "");
							userInputView.setText(value);
							userInputView.setSelection(value.length());
							initialValueText = value;

						} else if (dataType.equals(NUMBER) && userInputView != null) {

							// The number goes through Double.toString, then a trailing ".0" is
							// removed: 5.0 becomes "5" and 2.5 stays "2.5". The cursor is placed
							// at the end of the text.
							final String value = ("" + currentAnswersObject.getDouble("value")).replaceAll(".0$", "");
							userInputView.setText(value);
							userInputView.setSelection(userInputView.getText().length());
							initialValueText = value;

						} else if (dataType.equals(DATE) && userInputView != null) {

							// Stored dates use yyyy-MM-dd and the field shows MM/dd/yyyy;
							// getFormattedAnswer converts back the other way.
							final String value = Utils.formatDateString(Utils.parseJSON(currentAnswersObject,"value",""), "yyyy-MM-dd", "MM/dd/yyyy");
							userInputView.setText(value);
							userInputView.setSelection(userInputView.getText().length());
							initialValueText = value;


						} else if (dataType.equals(BOOLEAN) && checkboxView != null) {
							// The checkbox uses the parsed boolean, while the baseline keeps the
							// raw value text, defaulting to "false".
							checkboxView.setChecked(Utils.parseJSONBoolean(currentAnswersObject, "value", false));
							initialValueText = Utils.parseJSON(currentAnswersObject,"value","false");

						} else if (this.displayType.equals(SELECTION) && this.selectionStyle.equals(SELECTIONSTYLE_DROPDOWN)) {

							// The stored value is an itemID, so the map is searched in reverse for
							// its shown text; the first match in HashMap order is used. If nothing
							// matches, the spinner keeps its current item.
							initialValueText = Utils.parseJSON(currentAnswersObject,"value","");
							String selection = "";

							for(Map.Entry<String, String> entry : selectionIdMap.entrySet()) {
								if(entry.getValue().equals(initialValueText)) {
									selection = entry.getKey();
									break;
								}
							}

							if (!selection.isEmpty()) {
								ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>) dropdown.getAdapter();
								// The adapter's position for the text is the spinner index, which
								// counts the blank first entry.
								int spinnerPosition = arrayAdapter.getPosition(selection);
								dropdown.setSelection(spinnerPosition);
							}

						}
					}

				} catch (Exception e) {

					Log.e(TAG, e.toString());

				}
			}

		}

	}


	/**
	 * Reloads the stored value into the widgets, then removes any error display. For text fields,
	 * the reload is visible to any attached text watcher.
	 */
	public void resetValue() {
		loadInitialValue();
		clearError();
	}

	/**
	 * A text element counts as unknown only while flagged and empty. Any other element counts as
	 * unknown only when flagged and it has no checkbox, so boolean elements never do.
	 */
	private boolean isValueUnknown() {
		if (userInputView != null) return isUnknown && userInputView.getText().toString().isEmpty();
		return isUnknown && checkboxView == null;
	}


	/**
	 * Checks are made in this order: unknown checkbox, text field, boolean checkbox, image,
	 * dropdown, tile list; anything else gives "". Selections are returned as itemIDs, not as
	 * shown text.
	 */
	public String getValueAsText() {

		if (displayUnknownSelector) {
			CheckBox unknownCkView = (CheckBox) this.userElementView.findViewById(R.id.unknown_ckView);
			if (unknownCkView.isChecked())
				return "unknown";
		}

		if (userInputView != null) {

			String val = userInputView.getText().toString();
			// An unknown value loaded from the answers reads as "unknown" while the user has typed
			// nothing.
			if (val.isEmpty() && isUnknown) {
				return "unknown";
			} else {
				return val;
			}

		} else if (checkboxView != null) {
			if (checkboxView.isChecked()) {
				return Boolean.TRUE.toString();
			} else {
				return Boolean.FALSE.toString();
			}

		} else if (this.dataType.equals(IMAGE)) {
			// Reports "true" when a new file is set or the image is marked for deletion, otherwise
			// "". The empty result lets validate apply its null check to image elements.
			if (deleteImage || imageFile != null) {
				return "true";

			} else {
				return "";
			}

		} else if (this.displayType.equals(SELECTION) &&	this.selectionStyle.equals(SELECTIONSTYLE_DROPDOWN)) {
			String selection = dropdown.getSelectedItem().toString();
			if(selectionIdMap != null) {
				// Converts the shown text to its itemID; the blank leading entry gives "".
				return selectionIdMap.get(selection);
			}
			else {
				return "";
			}


		} else if (this.displayType.equals(SELECTION) &&	this.selectionStyle.equals(SELECTIONSTYLE_LIST)) {

			// Single-select returns the first selected tile's itemID, or "" when none is selected.
			if (!this.multipleSelectionAllowed) {

				for (PageLayoutElementTile tile : this.selectionTiles) {
					if (tile.isSelected()) {
						return tile.getItemID(); // immediate return
					}
				}
				return "";
			}
			else {

				// if 1 or more selected go here
				// grab all selected itemIDs
				String currentValueText = "";

				// Builds the same space-separated, trimmed format that loadSelectionList writes to
				// initialValueText, so hasValueChanged can compare the two strings directly.
				for (PageLayoutElementTile tile : this.selectionTiles) {
					if (tile.isSelected()) {
						currentValueText += (tile.getItemID() + " ");
					}
				}
				return currentValueText.trim(); // will be ok even if a blank string (nothing selected)
			}

		}	// end else


		return "";

	}

	/**
	 * Text and selection elements compare the current text with the loaded baseline. A boolean
	 * element, or any element with an image file set, always reports a change. Anything else
	 * reports none.
	 */
	public boolean hasValueChanged() {

		if (userInputView != null) {
			if (!getValueAsText().equals(initialValueText)) return true;

		} else if (checkboxView != null) {
			return true;

		} else if (imageFile != null) {
			return true;

		} else if (this.selectionItems != null) { //selection
			return !getValueAsText().equals(initialValueText); // getValueAsText returns string of selected items and initialValueText will have initial selections
		}

		return false;
	}


	/**
	 * Returns "" when the value is valid and an error message otherwise. Checks run in order:
	 * unknown values pass, empty values fail the required and nullCheck rules, then a
	 * type-specific rule applies. That rule is a numeric range, a date range, a required
	 * selection, or a text length range. A JSONException is logged and treated as valid; any other
	 * exception, such as unparsable number text, gives "Invalid data in input field".
	 */
	public String validate(boolean limitToRequiredFields) {

		String returnValid = "";

		String currentValueStr = getValueAsText();

		try {

			if (isValueUnknown()) {
				return returnValid; // unknown value is valid
			}


			if (currentValueStr.isEmpty()) {

				// The required rule applies only when the caller limits validation to required
				// fields; the nullCheck rule applies either way.
				if (limitToRequiredFields && this.required) {
					return "Value required";
				}

				if (this.nullCheck != null) {
					if (this.nullCheck.has("allowed")) {
						if (!this.nullCheck.getBoolean("allowed")) {

							String msg = "";

							if (this.nullCheck.has("errorMessage")) {
								msg = this.nullCheck.getString("errorMessage");
							}
							// An empty or missing configured message falls back to the default
							// text.
							if (msg == null || msg.isEmpty())
								msg = "Value cannot be null";

							return msg;
						}
					}
				}
			} // end if currentValueStr.isEmpty()


			if (this.dataType.equals(NUMBER)) {

				if (!currentValueStr.isEmpty() && this.rangeCheck != null) {
					// Bounds are inclusive. With min 0 and max 120, "130" fails and "120" passes.
					// Text that is not a number throws here and ends in the generic invalid-data
					// message.
					double val = Double.parseDouble(currentValueStr);
					boolean failed_validation = false;

					if (this.rangeCheck.has("min")) {
						if (val < this.rangeCheck.getDouble("min")) failed_validation = true;

					}

					if (this.rangeCheck.has("max")) {
						if (val > this.rangeCheck.getDouble("max")) failed_validation = true;
					}

					if (failed_validation) {
						if (this.rangeCheck.has("errorMessage")) {
							returnValid = this.rangeCheck.getString("errorMessage");
						} else {
							returnValid = "Value out of range";
						}
						return returnValid;
					}
				}

			} else if (this.dataType.equals(DATE)) {

				// The shown MM/dd/yyyy text is converted to yyyy-MM-dd so it can be compared with
				// the bounds, which are in that format. The check fails only when the date is
				// strictly before min or strictly after max.
				String formattedDate = Utils.formatDateString(currentValueStr, "MM/dd/yyyy", "yyyy-MM-dd");

				if (!currentValueStr.isEmpty() && this.rangeCheck != null) {
					boolean failed_validation = false;

					if (this.rangeCheck.has("min")) {
						String valMin = this.rangeCheck.getString("min");
						if (Utils.isDate1BeforeDate2(formattedDate, valMin, "yyyy-MM-dd"))  // date is before valMin
							failed_validation = true;

					}

					if (this.rangeCheck.has("max")) {
						String valMax = this.rangeCheck.getString("max");
						if (Utils.isDate1BeforeDate2(valMax, formattedDate, "yyyy-MM-dd")) // date is after valMax
							failed_validation = true;
					}

					if (failed_validation) {
						if (this.rangeCheck.has("errorMessage")) {
							returnValid = this.rangeCheck.getString("errorMessage");
						} else {
							returnValid = "Value out of range";
						}
						return returnValid;
					}
				}

			} else if (this.displayType.equals(SELECTION)) {

				if (this.selectionRequired) {

					// A dropdown is checked through its mapped itemID, so the blank first entry
					// counts as no selection. A list is checked through numSelections.
					if (this.selectionStyle.equals(SELECTIONSTYLE_DROPDOWN))

					{
						if (currentValueStr == null || currentValueStr.isEmpty()) {
							return "Selection is required";
						}
					}
					else
					{
						if (this.numSelections == 0) {
							return "Selection is required";
						}
					}
				}
			} else {

				// For other types, min and max bound the text length in characters: with min 2,
				// "a" fails and "ab" passes.
				if (!currentValueStr.isEmpty() && this.rangeCheck != null) {
					boolean failed_validation = false;

					if (this.rangeCheck.has("min")) {
						int minVal = this.rangeCheck.getInt("min");
						if (currentValueStr.length() < minVal) failed_validation = true;

					}

					if (this.rangeCheck.has("max")) {
						int maxVal = this.rangeCheck.getInt("max");
						if (currentValueStr.length() > maxVal) failed_validation = true;
					}

					if (failed_validation) {
						if (this.rangeCheck.has("errorMessage")) {
							returnValid = this.rangeCheck.getString("errorMessage");
						} else {
							returnValid = "Value out of range";
						}
						return returnValid;
					}
				}

			}

		} catch (JSONException e) {

			Log.e(TAG, e.toString());


		} catch (Exception e) {
			// catch for Double.parseDouble() failure
			return "Invalid data in input field";
		}


		return returnValid;
	}


	/**
	 * Builds {itemID, answers[, code][, fieldData]}. itemID is sent as a number, so a non-numeric
	 * itemID throws NumberFormatException to the caller. A dropdown gives one answer holding its
	 * itemID. A list gives one answer per selected tile, or an empty array when none is selected.
	 * Any other element gives a single answer, either typed or the unknown marker.
	 */
	public JSONObject getFormattedAnswer() throws Exception {

		JSONObject itemToUpdate = new JSONObject();
		JSONArray answers = new JSONArray();


		if (this.displayType.equals(SELECTION)) {

			if (this.selectionStyle.equals(SELECTIONSTYLE_DROPDOWN)) {
				JSONObject valueObject = new JSONObject();
				valueObject.put("dataType", dataType);
				valueObject.put("value", getValueAsText());
				answers.put(valueObject);
			}
			else {
				for (PageLayoutElementTile tile : this.selectionTiles) {

					if (tile.isSelected()) {
						JSONObject valueObject = new JSONObject();
						valueObject.put("dataType", dataType);
						valueObject.put("value", tile.getItemID());
						answers.put(valueObject);
					}

				}

			}
		}
		else {

			JSONObject valueObject = new JSONObject();

			if (isValueUnknown()) {
				// Unknown values are sent with the marker type "unknown" and the value true
				// instead of the element's own type.
				valueObject.put("dataType", "unknown");
				valueObject.put("value", true);

			} else {
				valueObject.put("dataType", this.dataType);

				String answer = getValueAsText();

				if (this.dataType.equals(BOOLEAN)) {
					// Boolean.parseBoolean maps any text other than "true" (case-insensitive) to
					// false.
					valueObject.put("value", Boolean.parseBoolean(answer));

				} else if (this.dataType.equals(NUMBER)) {

					if (!answer.isEmpty()) {
						valueObject.put("value", Double.parseDouble(answer));

					} else {
						// An empty number field is sent as JSON null rather than as an empty
						// string.
						valueObject.put("value", JSONObject.NULL);

					}

				} else if (this.dataType.equals(DATE)) {

					// Converts the shown MM/dd/yyyy text back to the stored yyyy-MM-dd form.
					answer = Utils.formatDateString(answer, "MM/dd/yyyy", "yyyy-MM-dd");
					valueObject.put("value", answer);

				} else {
					valueObject.put("value", answer);
				}
			}	// end not unknown

			answers.put(valueObject);
		}	// end else



		itemToUpdate.put("itemID", Double.parseDouble(this.itemID));
		itemToUpdate.put("answers", answers);

		if (this.code != null) itemToUpdate.put("code", this.code);
		if (this.fieldData != null) itemToUpdate.put("fieldData", this.fieldData);

		return itemToUpdate;
	}

	/**
	 * Opens a date picker seeded from the field's current date, or today's date when the field is
	 * empty or not in the expected form. The regex accepts 1–2 digit month and day and a 1–4 digit
	 * year. The chosen date is written back to dateView as MM/dd/yyyy.
	 */
	private void showCalendar(final EditText dateView) {


		final String edittext = userInputView.getText().toString();

		String currentDate = (edittext == null || edittext.isEmpty()) ? Utils.getTodayDate("MM/dd/yyyy"): edittext;
		if (!currentDate.matches("\\d{1,2}/\\d{1,2}/\\d{1,4}")) currentDate = Utils.getTodayDate("MM/dd/yyyy");
		// Text that is not in MM/dd/yyyy form falls back to today's date. DatePicker months are
		// 0-based, so 03 becomes 2.
		int month = Integer.parseInt(currentDate.split("/")[0]) - 1;
		int day = Integer.parseInt(currentDate.split("/")[1]);
		int year = Integer.parseInt(currentDate.split("/")[2]);

		final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int selectedYear,
								  int selectedMonth, int selectedDay) {

				// Time.set takes a 0-based month like the picker's, so selectedMonth needs no
				// adjustment before formatting.
				Time time = new Time();
				time.set(selectedDay, selectedMonth, selectedYear);

				CharSequence s = DateFormat.format("MM/dd/yyyy",time.toMillis(true));
				dateView.setText(s.toString());

			}
		};

		// The dialog is built by UIHelper with the listener and the starting year, 0-based month
		// and day.
		DatePickerDialog dp = UIHelper.getHoloDatePicker(
				dateView.getContext(), datePickerListener, year, month, day);
		dp.show();

	}

	/**
	 * Marking the image for deletion hides any file that was set, so callers get null and have
	 * nothing to save.
	 */
	public File getImageFileToSave() {

		if (deleteImage) {
			return null;
		}

		return imageFile;

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isMultiElement() {
		return isMultiElement;
	}

	public void setMultiElement(boolean multiElement) {
		isMultiElement = multiElement;
	}

	/**
	 * Returns the loaded baseline, not what the user has entered; use getValueAsText for that.
	 * Setting it changes what hasValueChanged compares against.
	 */
	public String getUserInputValue() {
		return this.initialValueText;
	}

	public void setUserInputValue(String value) {
		this.initialValueText = value;
	}

	public String getItemId() {
		return itemID;
	}

	public void setItemId(String itemId) {
		this.itemID = itemId;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * Takes effect only if called before createOrLoadUserInputElement, which is where the watcher
	 * is attached.
	 */
	public void setTextWatcher(TextWatcher tw) {
		this.textWatcher = tw;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	public void setUnknownListener(View.OnClickListener unknownListener) {
		this.unknownListener = unknownListener;
	}


	/**
	 * Called on each dropdown selection and each tile click, after the element's own state has
	 * been updated.
	 */
	public void setValueChangedListener(ValueChangedListener valueChangedListener) {
		this.valueChangedListener = valueChangedListener;
	}

	/**
	 * Callback with no arguments; the receiver reads the new value back through getValueAsText or
	 * getFormattedAnswer.
	 */
	public interface ValueChangedListener {
		public void processValueChanged();
	}
}
