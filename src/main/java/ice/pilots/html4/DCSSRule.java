/*
 * Models every kind of CSS rule in one class. The type passed to the constructor decides which
 * fields are filled and which interface methods give meaningful results. Style rules carry a
 * selector and declaration that setStyleRule sets later, import rules carry an href and imported
 * sheet set through setImportRule, and media rules carry a media list and a nested rule list.
 * Changes are reported upward through mutate, which reaches the owning style sheet either directly
 * or through the chain of parent rules.
 */
package ice.pilots.html4;

import org.w3c.dom.css.CSSCharsetRule;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;

public class DCSSRule implements CSSRule, CSSStyleRule, CSSCharsetRule, CSSImportRule, CSSMediaRule, CSSFontFaceRule, CSSPageRule {

 	DCSSRule _next=null;

	// rule type
	private short type = 0;

	//parent style sheet
	DStyleSheet parentStyleSheet;

	//parent rule
	DCSSRule parentRule;

	// media list media
	DMediaList mediaList;

	// media rule rule list
	DRuleList ruleList;

	// style rule infos
	Selector sel;
	DStyleDeclaration decl;

	// charset encoding
	String encoding;

	// import rule infos
	String href;
	DStyleSheet importedStyleSheet;

    DCSSRule (short type, DStyleSheet styleSheet, DCSSRule parentDCSSRule)
    {
		this.parentStyleSheet = styleSheet;
		this.parentRule = parentDCSSRule;
		setType (type);
    }
	
	/**
	 * Clears every type-specific field before filling in the ones the new type needs, so no value
	 * from an earlier type survives. Only import rules get a media list, and only media rules get
	 * both a media list and a nested rule list.
	 */
	private void setType(short type) {
		mediaList = null;
		ruleList = null;
		sel=null;
		decl = null;
		encoding = null;
		href = null;
		importedStyleSheet=null;
		this.type=type;
		switch(this.type) {
			case CSSRule.IMPORT_RULE:
				mediaList = new DMediaList();
				break;
			case CSSRule.MEDIA_RULE:
				mediaList = new DMediaList();
				ruleList = new DRuleList();
				break;
			default:break;
		}
	}

	// rule type
    public short getType () {
		return type;
    }

    public String getCssText () {
		switch(type) {
			case CSSRule.STYLE_RULE:
				return sel.toString() + " {"+decl.getCssText()+"} ";
			case CSSRule.IMPORT_RULE:
				return "@import " + "\"" + href + "\" " + mediaList.getCssText() + ";";
			case CSSRule.MEDIA_RULE:
				return "@media " + mediaList.getCssText() + " {" + ruleList.getCssText() + "} ";
			default:
				return null;
		}
	}

    public void setCssText (String newText)
    {
    }

    public CSSStyleSheet getParentStyleSheet () {
		return parentStyleSheet;
    };

    public CSSRule getParentRule () {
		return parentRule;
    }

    public String getSelectorText () {
		return sel.toString();
    }

    public void setSelectorText (String selectorText) {
    }

    public CSSStyleDeclaration getStyle () {
		return decl;
    }

	void setStyleRule(Selector sel, DStyleDeclaration decl) {
		this.sel = sel;
		this.decl = decl;
	}

    public MediaList getMedia () {
		return mediaList;
    }

    public CSSRuleList getCssRules () {
		return ruleList;
    }

    /**
     * Hands the work to the nested rule list, which setType creates only for media rules; on every
     * other type ruleList is null.
     */
    public int insertRule (String rule, int index) {
		return ruleList.insertRule(rule, index);
    }

    public void deleteRule (int index) {
		 ruleList.deleteRule(index);
    }

    public String getHref () {
		return href;
    }

    public CSSStyleSheet getStyleSheet () {
		return importedStyleSheet;
    };

	void setImportRule (DStyleSheet styleSheet, String href)
	{
		this.importedStyleSheet = styleSheet;
		this.href = href;
	}

    public String getEncoding () {
		return encoding;
    }

    public void setEncoding (String encoding) {
		this.encoding = encoding;
    }

	public String toString() {
		return "CssStyleRule";
	}

	/**
	 * Prefers the parent style sheet. A nested rule without a sheet passes the change to its
	 * parent rule, which repeats the same step until some ancestor has a sheet. If neither is set,
	 * the call does nothing.
	 */
	final void mutate() {
		if(parentStyleSheet!=null) {
			parentStyleSheet.mutate();
		}
		else if(parentRule!=null) {
			parentRule.mutate();
		}
	}
}
