/*
 * Presents a list or card node's items in a RecyclerView, with an optional filter spinner at
 * adapter position 0. getItemViewType returns -2 for the spinner row and the item's layout id for
 * every other row. onCreateViewHolder inflates a FilterHolder or an ItemHolder to match, and
 * onBindViewHolder either sets up the spinner or lets ItemHolder.bind build the row from the
 * item's child elements. Picking a spinner option saves its position in shared preferences and
 * runs ItemFilter, which rebuilds visibleItems from allItems and refreshes the adapter. Clicking a
 * row opens a ContentFragment for the item's click URL, which may be wrapped in tabs built from
 * the list.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Set;

import nu.bi.coreapp.layoutnodes.CardNode;
import nu.bi.coreapp.layoutnodes.DocNode;
import nu.bi.coreapp.layoutnodes.FilterNode;
import nu.bi.coreapp.layoutnodes.ImageNode;
import nu.bi.coreapp.layoutnodes.ItemNode;
import nu.bi.coreapp.layoutnodes.ListNode;
import nu.bi.coreapp.layoutnodes.MarkdownNode;
import nu.bi.coreapp.layoutnodes.OptionNode;
import nu.bi.coreapp.layoutnodes.TabNode;
import nu.bi.coreapp.layoutnodes.WebviewNode;
import nu.bi.coreapp.treebuilder.TagNode;

/**
 * When hasFilter is set, every adapter position is one more than its index in visibleItems;
 * confirmedPosition and getItem remove that offset.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
   public ArrayList<ItemNode> allItems;
   /**
    * Starts as the same list object as allItems and is replaced by a new list only when ItemFilter
    * publishes results.
    */
   public ArrayList<ItemNode> visibleItems;
   public ItemFilter filter;
   public boolean hasFilter = false;
   public FilterNode filterNode;
   public LayoutInflater inflater;
   public SharedPreferences prefs;
   public TagNode root;
   /**
    * Only one FilterHolder is created per adapter, and later requests for view type -2 reuse it.
    */
   public RecyclerView.ViewHolder spinnerHolder;
   /**
    * True only right after the spinner holder is first created, so the spinner is set up once;
    * later holder requests and publishResults clear it.
    */
   public boolean showFilter;

   public RecyclerViewAdapter(LayoutInflater inflater, ListNode list, SharedPreferences prefs){
      root = list;
      filterNode = list.getFilter();
      hasFilter = filterNode != null;
      allItems = list.getItems();
      visibleItems = allItems;
      this.inflater = inflater;
      this.prefs = prefs;
      // Unless the list's action is FAV, the filter's selected state is cleared with
      // removeSelected.
      if(hasFilter && list.getAction() != ItemNode.Action.FAV)
         filterNode.removeSelected();
      // Resumes image loads tagged listImg, which ItemHolder.onClick pauses when a row is clicked.
      ImageLoader.resumeTag("listImg");
   }

   /**
    * hasFilter stays false here, so positions map straight to visibleItems indices; allItems,
    * filterNode, inflater and prefs are left unset.
    */
   public RecyclerViewAdapter(CardNode card){
      root = card;
      visibleItems = card.getItems();
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder holder = null;
      // Type -2 is produced only for position 0 of a filtered ListNode.
      if(viewType == -2){
         if(spinnerHolder == null) {
            showFilter = true;
            spinnerHolder = new FilterHolder(inflater.inflate(R.layout.spinner_filter, parent, false), getFilter(), filterNode);
         }
         else{
            showFilter = false;
         }
         holder = spinnerHolder;
      }
      else{
         // For item rows the view type is the layout resource id from getItemViewType, so it can
         // be inflated directly; the list's style is applied to each new row.
         View view = inflater.inflate(viewType, parent, false);
         ((ListNode)root).getStyle().apply(view);
         holder = new ItemHolder(view, root);
      }
      return holder;
   }

   @Override
   public int getItemViewType(int position) {
      // -2 marks the filter spinner row
      if((root instanceof ListNode) && hasFilter && position == 0)
         return -2;
      else
         return getItem(position).getLayoutId();
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if(holder instanceof FilterHolder) {
         FilterHolder fh = (FilterHolder) holder;
         // The spinner's adapter and listener are set only while showFilter is set, so rebinding
         // the reused holder leaves them in place.
         if(showFilter) {
            Spinner spinner = fh.container.findViewById(R.id.filter_spinner);
            ArrayAdapter<OptionNode> adapter = new ArrayAdapter<OptionNode>(fh.container.getContext(), android.R.layout.simple_spinner_item,
                  fh.filterNode.getOptions());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(fh);
            // Selects, without animation, the option position that FilterHolder loaded from
            // preferences.
            spinner.setSelection(fh.selectedPosition, false);
            String prompt = fh.filterNode.getPrompt();
            spinner.setPrompt(prompt);
            TextView tv = fh.container.findViewById(R.id.filter_prompt);
            tv.setText(prompt);
         }
      }
      else {
         ItemHolder ih = (ItemHolder) holder;
         ItemNode item = getItem(position);
         // bind receives the index into visibleItems rather than the adapter position and stores
         // it for onClick.
         ih.bind(item, confirmedPosition(position), prefs);
      }
   }

   @Override
   public int getItemCount() {
      // Example: 5 visible items with a filter give 6 rows, with the spinner at 0 and the items at
      // 1 to 5.
      return visibleItems.size() + (hasFilter ? 1 : 0);
   }

   private int confirmedPosition(int position){
      // Example: with a filter, adapter position 3 maps to index 2.
      return position - (hasFilter ? 1 : 0);
   }

   public ItemNode getItem(int position){
      return visibleItems.get(confirmedPosition(position));
   }

   /**
    * Takes the item at this adapter position out of allItems and, once a filter has run, out of
    * visibleItems too.
    */
   public void onItemRemoved(int position) {
      // The item is looked up before removal and then removed by identity from both lists;
      // notifyItemRemoved takes the adapter position, which includes the spinner offset.
      ItemNode item = getItem(position);
      allItems.remove(item);
      visibleItems.remove(item);
      notifyItemRemoved(position);
   }

   @Override
   public Filter getFilter() {
      // Created lazily, so the adapter and its FilterHolder share a single ItemFilter.
      if (filter == null) {
         filter = new ItemFilter();
      }
      return filter;
   }

   /**
    * Holder for one item row; the whole row is clickable, and node is the adapter's root, which
    * onClick checks to decide whether to build tabs.
    */
   public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      public ViewGroup container;
      public String clickUrl;
      public TagNode node;
      public Runnable layoutBuilder;
      public int position;

      public ItemHolder(View view, TagNode node) {
         super(view);
         this.container = (ViewGroup)view;
         this.node = node;
         container.setOnClickListener(this);
      }

      /**
       * Lays out the row by the item's layout id. The plain list layout needs nothing, item_fav_r
       * is rebuilt at once with a ConstraintSet, and any other layout is cleared and rebuilt by a
       * LayoutBuilder posted to this thread's Handler.
       */
      private void bind(ItemNode item, int position, SharedPreferences prefs){
         this.clickUrl = item.getClickUrl();
         this.position = position;
         ImageView imgView;
         BinuWebView webview;
         ConstraintSet layout = null;
         Context context = container.getContext();
         LayoutInflater inflater = LayoutInflater.from(context);
         int totalWeight = 0;
         item.getStyle().apply(container);

         int layoutId = item.getLayoutId();
         switch(layoutId) {
            case R.layout.recyclerview_list_item:
               break;
            case R.layout.item_fav_r:
               // Keeps the first two children and drops every view that an earlier bind of this
               // recycled holder added.
               container.removeViews(2, container.getChildCount() - 2);
               layout = new ConstraintSet();
               // Cloning from the layout resource makes every bind start from the XML constraints.
               layout.clone(context, layoutId);
               CheckBox favView = container.findViewById(R.id.fav_toggle);
               Guideline guide = container.findViewById(R.id.guide_vertical);
               String selKey = item.getItemId();
               View anchorView = null;
               // The favourite toggle is shown only for FAV items that have an id when preferences
               // exist, and it is checked when a string set is stored under that id.
               if(item.getAction() == ItemNode.Action.FAV && selKey != null && prefs != null){
                  Set<String> items = prefs.getStringSet(selKey, null);
                  // The listener is detached before setChecked, so restoring the state doesn't
                  // fire the listener left by the previous item.
                  favView.setOnCheckedChangeListener(null);
                  favView.setChecked(items != null);
                  favView.setOnCheckedChangeListener(new SelectionCheckListener(this, prefs, favView, context, item));
               }
               else{
                  // Otherwise the toggle is hidden and the guideline is set 16dp from the end, so
                  // the content can use the freed space.
                  layout.setVisibility(R.id.fav_toggle, ConstraintSet.GONE);
                  layout.setGuidelineEnd(R.id.guide_vertical, Util.dpToPixel(16));
               }
               imgView = null;
               // Each image, markdown or webview element is inflated with a fresh id and chained
               // after the previous one; other labels are skipped.
               for(TagNode childNode : item.getElements()) {
                  int id = Util.generateViewId();
                  switch(childNode.mLabel){
                     case IMG:
                        ImageNode node = (ImageNode)childNode;
                        imgView = (ImageView)inflater.inflate(R.layout.item_image, container, false);
                        imgView.setId(id);
                        String clickUrl = node.getClickUrl();
                        // An image is clickable only when its node has a click URL.
                        imgView.setClickable(clickUrl != null);
                        if(imgView.isClickable())
                           imgView.setOnClickListener(new ContentClickListener(this, clickUrl, context));
                        // Downloads share the listImg tag so they can be paused and resumed as a
                        // group, and they are sized to the inflated view's layout width.
                        new ImageLoader()
                              .tag("listImg")
                              .download(imgView, node, imgView.getLayoutParams().width, 0);
                        anchorView = addChainedView(imgView, anchorView, layout, node.getWeight());
                        break;
                     case MD:
                        MarkdownNode txtNode = (MarkdownNode)childNode;
                        MarkdownView mdView = (MarkdownView)inflater.inflate(R.layout.item_markdown, container, false);
                        mdView.setId(Util.generateViewId());
                        mdView.setStyle(txtNode.getStyle());
                        mdView.setText(txtNode.getText());
                        mdView.getStyle().apply(mdView);
                        anchorView = addChainedView(mdView, anchorView, layout, txtNode.getWeight());
                        break;
                     case WEBVIEW:
                        WebviewNode webNode = (WebviewNode)childNode;
                        webview = (BinuWebView)inflater.inflate(R.layout.item_webview, container, false);
                        webview.setId(Util.generateViewId());
                        webview.setData(webNode);
                        anchorView =  addChainedView(webview, anchorView, layout, webNode.getWeight());
                        break;
                     default:
                        break;
                  }
               }
               // The last chained view ends at the guideline, which closes the horizontal chain.
               if(anchorView != null)
                  layout.connect(anchorView.getId(), ConstraintSet.END, guide.getId(), ConstraintSet.END);
               layout.applyTo((ConstraintLayout)container);
               break;
            default:
               // Clears the children without requesting a layout pass; LayoutBuilder adds the new
               // views afterwards.
               container.removeAllViewsInLayout();
               // sum of element weights (non image/text elements count as 1)
               for(TagNode childNode : item.getElements()){
                  if(childNode instanceof ImageNode){
                     int w = ((ImageNode)childNode).getWeight();
                     totalWeight += w;
                  }
                  else if(childNode instanceof MarkdownNode){
                     int w = ((MarkdownNode)childNode).getWeight();
                     totalWeight += w;
                  }
                  else
                     totalWeight += 1;
               }
               // Example: an image of weight 2, markdown of weight 3 and one other element give a
               // totalWeight of 6.
               layoutBuilder = new LayoutBuilder(this, item, inflater, context, totalWeight);
               new Handler().post(layoutBuilder);
               break;
         }
      }

      /**
       * Adds the view as the next link of a horizontal chain. Width 0 lets the chain weights share
       * the width, the height wraps the content, and the view is centred vertically. The first
       * view starts 8dp from the parent's start and sets the chain style to spread-inside; each
       * later view starts 8dp after the anchor, and the anchor's end is linked back to it. A
       * weight below 0 leaves the weight unset, and the returned view becomes the next anchor.
       */
      public final View addChainedView(View view, View anchorView, ConstraintSet layout, int weight){
         int id = view.getId();
         layout.constrainWidth(id, 0);
         layout.constrainHeight(id, ConstraintSet.WRAP_CONTENT);
         layout.centerVertically(id, ConstraintSet.PARENT_ID);
         if(anchorView == null){
            layout.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, Util.dpToPixel(8));
            layout.setHorizontalChainStyle(id, ConstraintSet.CHAIN_SPREAD_INSIDE);
         }
         else{
            layout.connect(id, ConstraintSet.START, anchorView.getId(), ConstraintSet.END, Util.dpToPixel(8));
            layout.connect(anchorView.getId(), ConstraintSet.END, id, ConstraintSet.START);
         }
         if(weight > -1){
            layout.setHorizontalWeight(id, weight);
         }
         container.addView(view);
         return view;
      }

      @Override
      public void onClick(View v) {
         String.format("onClick: [%s] %s", node.toString(), clickUrl);
         // List image loads are paused before navigating, and the adapter constructor resumes
         // them.
         ImageLoader.pauseTag("listImg");
         // A null or empty URL does nothing beyond pausing the images.
         if(clickUrl != null && !clickUrl.isEmpty()) {
            Bundle dataBundle;
            ContentFragment fragment = ContentFragment.newInstance(clickUrl);
            dataBundle = fragment.getArguments();
            // By default the fragment receives the item's index in visibleItems.
            int posFragment = position;
            if(node.mLabel == TagNode.Label.LIST) {
               ListNode list = (ListNode)node;
               ListNode.AutoTab autoTab = list.getAutoTab();
               // With auto tabs, a TabNode built from the list becomes the fragment's document and
               // the position becomes the clicked URL's tab position; the tab strip is shown for
               // SHOW or when the list asks for it. Without auto tabs the position is -1 and
               // showDefault is set.
               if(autoTab != ListNode.AutoTab.OFF){
                  boolean showTab = autoTab == ListNode.AutoTab.SHOW || list.isShowTab();
                  TabNode tab = new TabNode(list, showTab);
                  posFragment = tab.getPosition(clickUrl);
                  DocNode doc = new DocNode(tab);
                  fragment.setDoc(doc);
               }
               else{
                  posFragment = -1;
                  dataBundle.putBoolean("showDefault", true);
               }
            }
            dataBundle.putInt("position", posFragment);
            BinuAppAttributes attributes = BinuActivity.getAppAttributes();
            // overrideTitle is true only when app attributes exist and enable it.
            dataBundle.putBoolean("overrideTitle", attributes != null && attributes.overrideTitle);

            ((AppCompatActivity)container.getContext())
                  .getSupportFragmentManager()
                  .beginTransaction()
                  .replace(R.id.main_content, fragment)
                  .addToBackStack(null)
                  .commit();
         }
      }
   }

   public
   class ItemFilter extends Filter {
      @Override
      public FilterResults performFiltering(CharSequence constraint) {
         FilterResults results = new FilterResults();
         ArrayList<ItemNode> filtered = new ArrayList<ItemNode>();
         // An empty constraint or #ALL, in any case, keeps every item.
         if(constraint.length() < 1 || constraint.toString().equalsIgnoreCase("#ALL"))
            filtered.addAll(allItems);
         else if(constraint.toString().equalsIgnoreCase("#SELECTED")) {
            for (ItemNode item : allItems) {
               String itemId = item.getItemId();
               if(itemId == null || (prefs != null && prefs.getStringSet(itemId, null) != null))
                  filtered.add(item);
            }
         }
         else{
            // Any other constraint must match a tag exactly, and items with no tags pass every
            // filter. Example: news keeps items tagged news and untagged items, and drops items
            // tagged only sport.
            for(ItemNode item : allItems){
               Set<String> tags = item.getItemTags();
               if(tags.isEmpty() || tags.contains(constraint.toString()))
                  filtered.add(item);
            }
         }
         results.values = filtered;
         results.count = filtered.size();
         return results;
      }

      @Override
      public void publishResults(CharSequence constraint, FilterResults results) {
         // Only visibleItems is replaced, and allItems is left whole; clearing showFilter stops
         // the spinner being set up again when its row rebinds.
         visibleItems = (ArrayList<ItemNode>)results.values;
         showFilter = false;
         notifyDataSetChanged();
      }
   }

   /**
    * Spinner row holder; the chosen option position is kept per filter under "filter." plus the
    * filter id in the MainActivity preferences file, with the filter's default position as the
    * fallback.
    */
   public static class FilterHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener {
      public ViewGroup container;
      public Filter filter;
      public FilterNode filterNode;
      public int selectedPosition = 0;
      public SharedPreferences prefs;
      public String prefKey;

      public FilterHolder(View view, Filter filter, FilterNode filterNode){
         super(view);
         this.container = (ViewGroup)view;
         this.filter = filter;
         this.filterNode = filterNode;
         prefKey = "filter." + filterNode.getId();
         prefs = view.getContext().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
         selectedPosition = prefs.getInt(prefKey, filterNode.getDefaultOptionPosition());
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         // Saves the chosen position and runs the shared filter with the option's value as the
         // constraint; Filter runs performFiltering off the main thread.
         OptionNode option = (OptionNode)parent.getItemAtPosition(position);
         selectedPosition = position;
         prefs.edit().putInt(prefKey, selectedPosition).apply();
         filter.filter(option.getValue());
      }

      /**
       * Clearing the selection leaves the last filter result in place.
       */
      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
   }
}
