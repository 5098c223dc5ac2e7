/*
 * Holds the settings of a search range and serialises them into a range XML document. Settings are
 * given once through Builder, whose constructor fixes start, span and whether count is omitted,
 * while type and reverse are optional. build copies them into a SearchRange with no setters, and
 * its toXml writes the elements in a fixed order.
 */
package unnamed;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class used to generate XML for a search range
 */

public class SearchRange
{
	private String start;

	private String span;

	private int count;

	private String type;

	private boolean reverse;

	private boolean omitCount;

	private SearchRange( Builder builder ) {
		start = builder.start;
		span = builder.span;
		count = builder.count;
		type = builder.type;
		reverse = builder.reverse;
		omitCount = builder.omitCount;
	}

	public int getCount()
	{
		return count;
	}

	public String getSpan()
	{
		return span;
	}

	public String getStart()
	{
		return start;
	}

	public String getType()
	{
		return type;
	}

	public boolean isReverse()
	{
		return reverse;
	}

	public String toXml()
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		try
		{
			dBuilder = dbFactory.newDocumentBuilder();
		}
		catch ( ParserConfigurationException ex )
		{
			ex.printStackTrace();
		}

		Document doc = dBuilder.newDocument();
		Element rootElement = doc.createElement( "range" );
		doc.appendChild( rootElement );

		Element startElement = doc.createElement( "start" );
		startElement.appendChild( doc.createTextNode( getStart() ) );
		rootElement.appendChild( startElement );

		Element spanElement = doc.createElement( "span" );
		spanElement.appendChild( doc.createTextNode( getSpan() ) );
		rootElement.appendChild( spanElement );

		// With omitCount false, start s and span d produce a range element holding start, span and
		// a count of 50, in that order.
		if ( !omitCount ) {
			Element countElement = doc.createElement( "count" );
			countElement.appendChild( doc.createTextNode( String.valueOf( getCount() ) ) );
			rootElement.appendChild( countElement );
		}

		// A null type writes no type element.
		if ( getType() != null )
		{
			Element typeElement = doc.createElement( "type" );
			typeElement.appendChild( doc.createTextNode( getType() ) );
			rootElement.appendChild( typeElement );
		}

		// reverse is written as an empty element and appears only when the flag is set.
		if(isReverse())
		{
			Element reverseElement = doc.createElement( "reverse" );
			rootElement.appendChild( reverseElement );
		}

		return XmlUtils.documentToString( doc );
	}

	static public class Builder {

		private final String start;

		private final String span;

		private final boolean omitCount;

		/**
		 * No setter changes this value, so every built range carries a count of 50.
		 */
		private int count = 50;

		private String type;

		private boolean reverse;

		public Builder(String start, String span, boolean omitCount) {
			this.start = start;
			this.span = span;
			this.omitCount = omitCount;
		}

		public Builder setType(String type){
			this.type = type;
			return this;
		}

		public Builder setReverse(boolean reverse){
			this.reverse = reverse;
			return this;
		}

		public SearchRange build(){
			return new SearchRange( this );
		}
	}
}
