package ice.pilots.html4;

import ice.storm.DynamicObject;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLFormElement;

//this class hides differences in elements that can be form-controls.
//additionally, if this class is not inherited from, this element cannot
//be a form control.
abstract class FormTypeElement extends DElement {
 protected DFormElement hackForm = null;
 protected FormTypeElement(DDocument doc, int tid) {
  super(doc, tid);
 }

 protected Object script_getName() {
  Object ret = super.script_getName();
  // Scripts read a missing name as "" rather than null.
  if (ret == null || ret == DynamicObject.NOT_FOUND) ret = "";
  return ret;
 }

 boolean isFormControl(){
  return true;
 }
 abstract void recordData(FormSubmitData formSubmitData);

 void setHackForm(DFormElement hackForm){
  this.hackForm = hackForm;
 }

 public final HTMLFormElement getForm() {
  return getDForm();
 }

 public DFormElement getDForm() {
  // A form recorded through setHackForm takes precedence over the enclosing form.
  DFormElement form = hackForm;
  if (hackForm == null){
   form = DFormElement.parentForm(this);
  }
  if (form == null) {
   //look again.... for forms inside the ancestors
   DNode n = parent;
   while (n != null) {
    if (n instanceof DElement) {
     DElement el = (DElement)n;
     NodeList nl = el.getElementsByTagName("form");
     if (nl.getLength() > 0) {
      form = (DFormElement)nl.item(nl.getLength() - 1);
      form.addHackElement(this); //remember this for later
      break;
     }
    }
    n = n.parent;
   }
  }

  return form ;
 }
}
