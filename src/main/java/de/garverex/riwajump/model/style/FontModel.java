/*
 * Describes a font by name, style code and size, and reports changes through fireModelChanged. The
 * constructor sets all three without firing events.
 */
package de.garverex.riwajump.model.style;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

public class FontModel extends JumpModel implements Serializable {

	private static final long serialVersionUID = 1L;
   
	public final static int PLAIN = 0;
	public final static int BOLD = 1;
	public final static int ITALIC = 2;
	/**
	 * Equals BOLD | ITALIC, that is 1 | 2 = 3.
	 */
	public final static int BOLD_ITALIC = 3;
   
	  private String name;
	  private int style;
	  private int size;
	  
      public FontModel() {
      }
	  
	  public FontModel(String name, int style, int size) {
	    this.name = name;
	    this.style = style;
	    this.size = size;
	  }
	  
	  public String getName() {
		  return name;
	  }
	  
	  public void setName(String name) {
		  this.name = name;
	      this.fireModelChanged("name", name);
	  }
	  
      public int getStyle() {
		  return style;
	  }
	  
      public void setStyle(int style) {
 		  this.style = style;
 	      this.fireModelChanged("style", style);
 	  }
      
	  public int getSize() {
		return size;
	  }

      public void setSize(int size) {
   		  this.size = size;
   	      this.fireModelChanged("size", size);
   	  }

	  @Override
      public FontModel clone() throws CloneNotSupportedException {
          // Relies on the superclass clone for copying the fields.
          return (FontModel)super.clone();
      }

}
