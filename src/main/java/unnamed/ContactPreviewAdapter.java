/*
 * Renders a list of parsed vCard contacts as preview rows in an Android list. setItems replaces
 * the adapter's contents, and getView inflates a new row, gathers its sub-views into a ViewHolder
 * and passes it to bindContact, which reads one VCard and fills that row. Single fields such as
 * name, organization and photo set text or images. Multi-valued fields such as events, messengers,
 * phones, emails, addresses, web sites and notes each add one inflated type/value row per entry to
 * their container. getTypeLabel turns vCard TYPE parameters into localized labels for phone, email
 * and address rows.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldedor.android.R;

import ezvcard.VCard;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * A raw ArrayAdapter: items go in as VCard objects through setItems and are cast back in
 * bindContact, so an item of any other type would fail there with a ClassCastException.
 */
public class ContactPreviewAdapter extends ArrayAdapter {
    /**
     * Inflater taken from the constructor's context, used by getView and by the extended-property
     * loop; the other sections of bindContact fetch their own inflater from the same system
     * service.
     */
    private LayoutInflater inflater;
    /**
     * Source of the layout inflater and of every localized string used for block labels.
     */
    private Context context;

    public ContactPreviewAdapter( Context context ) {
        // The layout id handed to super is the same row layout that getView inflates by itself.
        super( context, R.layout.contact_preview_element );

        this.context = context;
        inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    /**
     * Replaces all items with the given list; a null list just leaves the adapter empty instead of
     * throwing. ArrayAdapter's clear and addAll notify observers of the change by default.
     */
    public void setItems( List<VCard> contacts ) {
        clear();

        if ( contacts != null )
            addAll( contacts );
    }

    /**
     * Ids are plain positions, so an id names a list slot rather than a contact and refers to a
     * different contact after setItems.
     */
    @Override
    public long getItemId( int position ) {
        return position;
    }

    /**
     * Fills a freshly inflated row from the contact at position, in this order: name,
     * organization, birthday and extended properties, phones, emails, addresses, photo, URLs,
     * notes. Views for absent fields keep the visibility the layout gives them; only present data
     * switches a view to VISIBLE.
     */
    private void bindContact( ViewHolder vh, int position ) {
        VCard contact = ( VCard ) getItem( position );

        if ( contact.getFormattedName() != null ) {
            vh.name.setText( contact.getFormattedName().getValue() );
            vh.name.setVisibility( View.VISIBLE );
        }

        // Only the first entry of the organization's value list is shown, and an empty list is
        // skipped the same way as a missing organization.
        if ( contact.getOrganization() != null && contact.getOrganization().getValues() != null && contact.getOrganization().getValues().size() > 0 ) {
            vh.organization.setText( contact.getOrganization().getValues().get( 0 ) );
            vh.organization.setVisibility( View.VISIBLE );
        }

        // The birthday row is added before any extended-property event, so it always heads the
        // events container. It is formatted as yyyy-MM-dd with the default locale and time zone,
        // and a birthday that has no Date value adds no row.
        if ( contact.getBirthday() != null && contact.getBirthday().getDate() != null ) {
            LayoutInflater inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            LinearLayout block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

            ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( context.getText( R.string.contact_preview_birthday ) );
            ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( new SimpleDateFormat( "yyyy-MM-dd" ).format( contact.getBirthday().getDate() ) );

            vh.eventsBlock.addView( block );
        }

        // Event and messenger rows from extended properties are shown with or without a birthday.
        {
            LinearLayout block;
            // Extended properties are matched by name, ignoring case, and each match inflates one
            // type/value row. Event names go to eventsBlock, messenger names go to
            // messengersBlock, and unmatched names are ignored.
            for ( RawProperty prop : contact.getExtendedProperties() ) {
                if ( prop.getPropertyName().equalsIgnoreCase( "X-ANDROID-CUSTOM" ) ) {
                    // Only custom values that contain the contact event marker count; any other
                    // X-ANDROID-CUSTOM value adds nothing.
                    if ( prop.getValue().contains( "vnd.android.cursor.item/contact_event;" ) ) {
                        block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                        ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( context.getText( R.string.contact_preview_event ) );
                        TextView valueView = block.findViewById( R.id.contact_preview_block_value );

                        // Removes the marker and every semicolon. Example:
                        // "vnd.android.cursor.item/contact_event;2000-01-01;2;" becomes
                        // ";2000-01-01;2;" and then "2000-01-012".
                        String value = prop.getValue().replace( "vnd.android.cursor.item/contact_event", "" ).replace( ";", "" );

                        // Drops the last remaining character, so the example above ends as
                        // "2000-01-01". If nothing remains after stripping, substring(0, -1)
                        // throws StringIndexOutOfBoundsException.
                        value = value.substring( 0, value.length() - 1 );
                        valueView.setText( value );
                        vh.eventsBlock.addView( block );
                    }
                } else if ( prop.getPropertyName().equalsIgnoreCase( "X-ABDATE" ) ) {
                    // X-ABDATE values are shown unchanged under the generic event label.
                    block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( context.getText( R.string.contact_preview_event ) );
                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( prop.getValue() );
                    vh.eventsBlock.addView( block );
                } else if ( prop.getPropertyName().equalsIgnoreCase( "X-AIM" ) ) {
                    // The label is the property name with "X-" removed plus a colon, so X-AIM
                    // gives "AIM:". replace is case-sensitive, so a name written as x-aim keeps
                    // its prefix and gives "x-aim:". MSN, Yahoo, QQ, ICQ and Jabber follow the
                    // same rule, and X-GOOGLE-TALK gives "GOOGLE-TALK:".
                    block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( prop.getPropertyName().replace( "X-", "" ) + ":" );
                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( prop.getValue() );
                    vh.messengersBlock.addView( block );
                } else if ( prop.getPropertyName().equalsIgnoreCase( "X-MSN" ) ) {
                    block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( prop.getPropertyName().replace( "X-", "" ) + ":" );
                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( prop.getValue() );
                    vh.messengersBlock.addView( block );
                } else if ( prop.getPropertyName().equalsIgnoreCase( "X-YAHOO" ) ) {
                    block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( prop.getPropertyName().replace( "X-", "" ) + ":" );
                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( prop.getValue() );
                    vh.messengersBlock.addView( block );
                } else if ( prop.getPropertyName().equalsIgnoreCase( "X-SKYPE-USERNAME" ) ) {
                    // A fixed "SKYPE:" label is used here; the prefix rule above would have
                    // produced "SKYPE-USERNAME:".
                    block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( "SKYPE:" );
                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( prop.getValue() );
                    vh.messengersBlock.addView( block );
                } else if ( prop.getPropertyName().equalsIgnoreCase( "X-QQ" ) ) {
                    block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( prop.getPropertyName().replace( "X-", "" ) + ":" );
                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( prop.getValue() );
                    vh.messengersBlock.addView( block );
                } else if ( prop.getPropertyName().equalsIgnoreCase( "X-GOOGLE-TALK" ) ) {
                    block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( prop.getPropertyName().replace( "X-", "" ) + ":" );
                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( prop.getValue() );
                    vh.messengersBlock.addView( block );
                } else if ( prop.getPropertyName().equalsIgnoreCase( "X-ICQ" ) ) {
                    block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( prop.getPropertyName().replace( "X-", "" ) + ":" );
                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( prop.getValue() );
                    vh.messengersBlock.addView( block );
                } else if ( prop.getPropertyName().equalsIgnoreCase( "X-JABBER" ) ) {
                    block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( prop.getPropertyName().replace( "X-", "" ) + ":" );
                    ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( prop.getValue() );
                    vh.messengersBlock.addView( block );
                }
            }

            // The events container and its hint appear only when at least one birthday or event
            // row was added.
            if ( vh.eventsBlock.getChildCount() > 0 ) {
                vh.eventsBlock.setVisibility( View.VISIBLE );
                vh.eventHint.setVisibility( View.VISIBLE );
            }
            // The messengers container is made visible even when the loop added no messenger row.
            vh.messengersBlock.setVisibility( View.VISIBLE );
        }

        // The guard compares the container's current child count with the number of numbers plus
        // one, so on an empty container it holds. With zero numbers it still holds (0 < 1), and
        // the block and hint are shown with no rows.
        if ( contact.getTelephoneNumbers() != null && vh.phonesBlock.getChildCount() < contact.getTelephoneNumbers().size() + 1 ) {
            for ( int i = 0; i < contact.getTelephoneNumbers().size(); i++ ) {
                LayoutInflater inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                // Each number gets a label from its TYPE parameter and a value view with
                // phone-number auto-linking.
                Telephone phone = contact.getTelephoneNumbers().get( i );
                LinearLayout block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( getTypeLabel( phone.getParameter( "TYPE" ) ) );
                TextView valueField = block.findViewById( R.id.contact_preview_block_value );

                valueField.setText( phone.getText() );
                valueField.setAutoLinkMask( Linkify.PHONE_NUMBERS );

                vh.phonesBlock.addView( block );
            }

            vh.phonesBlock.setVisibility( View.VISIBLE );
            vh.phoneHint.setVisibility( View.VISIBLE );
        }

        // Emails follow the phone pattern, and their TYPE labels are also matched against
        // telephone type values. "home" or "work" get localized labels, and a missing TYPE shows
        // the voice label.
        if ( contact.getEmails() != null && vh.emailsBlock.getChildCount() < contact.getEmails().size() + 1 ) {
            for ( int i = 0; i < contact.getEmails().size(); i++ ) {
                LayoutInflater inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                Email email = contact.getEmails().get( i );
                LinearLayout block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );
                ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( getTypeLabel( email.getParameter( "TYPE" ) ) );
                ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( email.getValue() );
                vh.emailsBlock.addView( block );
            }

            vh.emailsBlock.setVisibility( View.VISIBLE );
            vh.emailHint.setVisibility( View.VISIBLE );
        }

        // Same child-count guard as phones; with no addresses the block and hint still become
        // visible.
        if ( contact.getAddresses() != null && vh.addressesBlock.getChildCount() < contact.getAddresses().size() + 1 ) {
            for ( Address address : contact.getAddresses() ) {
                LayoutInflater inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                LinearLayout block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );

                ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( getTypeLabel( address.getParameter( "TYPE" ) ) );

                TextView addressView = block.findViewById( R.id.contact_preview_block_value );
                // Parts are appended in this order: PO box, extended address, street, locality,
                // region, postal code, country, each followed by one space, then the label with no
                // space. Example: street "1 Main St" and locality "Springfield" with everything
                // else null gives "1 Main St Springfield ", trailing space included.
                StringBuilder addrBuilder = new StringBuilder();

                if ( address.getPoBox() != null ) {
                    addrBuilder.append( address.getPoBox() );
                    addrBuilder.append( " " );
                }

                if ( address.getExtendedAddress() != null ) {
                    addrBuilder.append( address.getExtendedAddress() );
                    addrBuilder.append( " " );
                }

                if ( address.getStreetAddress() != null ) {
                    addrBuilder.append( address.getStreetAddress() );
                    addrBuilder.append( " " );
                }

                if ( address.getLocality() != null ) {
                    addrBuilder.append( address.getLocality() );
                    addrBuilder.append( " " );
                }

                if ( address.getRegion() != null ) {
                    addrBuilder.append( address.getRegion() );
                    addrBuilder.append( " " );
                }

                if ( address.getPostalCode() != null ) {
                    addrBuilder.append( address.getPostalCode() );
                    addrBuilder.append( " " );
                }

                if ( address.getCountry() != null ) {
                    addrBuilder.append( address.getCountry() );
                    addrBuilder.append( " " );
                }

                if ( address.getLabel() != null )
                    addrBuilder.append( address.getLabel() );

                addressView.setText( addrBuilder );
                vh.addressesBlock.addView( block );
            }

            vh.addressesBlock.setVisibility( View.VISIBLE );
            vh.addressHint.setVisibility( View.VISIBLE );
        }

        // Only the first photo is used; any further photos are ignored.
        if ( contact.getPhotos() != null ) {
            if ( contact.getPhotos().size() > 0 ) {
                Photo photo = contact.getPhotos().get( 0 );
                byte[] bytes = photo.getData();

                // Embedded bytes are decoded directly. BitmapFactory returns null for data it
                // cannot decode, which leaves the image view empty but still makes it visible.
                if ( bytes != null ) {
                    Bitmap bmp = BitmapFactory.decodeByteArray( bytes, 0, bytes.length );
                    vh.photo.setImageBitmap( bmp );
                    vh.photo.setVisibility( View.VISIBLE );
                } else if ( photo.getUrl() != null ) {
                    vh.photo.setVisibility( View.VISIBLE );
                    loadImage( vh.photo, photo.getUrl() );
                }
            }
        }

        // URL rows use the fixed label "Url: " rather than a TYPE label, and an empty URL list
        // still makes the container visible.
        if ( contact.getUrls() != null && vh.sitesBlock.getChildCount() < contact.getUrls().size() + 1 ) {
            for ( Url url : contact.getUrls() ) {
                LayoutInflater inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                LinearLayout block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );
                ( ( TextView ) block.findViewById( R.id.contact_preview_block_type ) ).setText( "Url: " );
                ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( url.getValue() );
                vh.sitesBlock.addView( block );
            }

            vh.sitesBlock.setVisibility( View.VISIBLE );
        }

        // Note rows set only the value view; the type view keeps whatever text the block layout
        // gives it.
        if ( contact.getNotes() != null && vh.notesBlock.getChildCount() < contact.getNotes().size() + 1 ) {
            for ( Note note : contact.getNotes() ) {
                LayoutInflater inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                LinearLayout block = ( LinearLayout ) inflater.inflate( R.layout.contact_block_preview_element, null );
                ( ( TextView ) block.findViewById( R.id.contact_preview_block_value ) ).setText( note.getValue() );
                vh.notesBlock.addView( block );
            }

            vh.notesBlock.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Null maps to the voice label. A match, ignoring case, against any of the seven telephone
     * type values gives that type's localized string. Any other text is returned as given plus a
     * colon, so "x-other" gives "x-other:".
     */
    private String getTypeLabel( String type ) {
        if ( type == null )
            return context.getString( R.string.contact_type_voice );
        else if ( type.equalsIgnoreCase( TelephoneType.HOME.getValue() ) )
            return context.getString( R.string.contact_type_home );
        else if ( type.equalsIgnoreCase( TelephoneType.CELL.getValue() ) )
            return context.getString( R.string.contact_type_cell );
        else if ( type.equalsIgnoreCase( TelephoneType.WORK.getValue() ) )
            return context.getString( R.string.contact_type_work );
        else if ( type.equalsIgnoreCase( TelephoneType.PREF.getValue() ) )
            return context.getString( R.string.contact_type_pref );
        else if ( type.equalsIgnoreCase( TelephoneType.VOICE.getValue() ) )
            return context.getString( R.string.contact_type_voice );
        else if ( type.equalsIgnoreCase( TelephoneType.FAX.getValue() ) )
            return context.getString( R.string.contact_type_fax );
        else if ( type.equalsIgnoreCase( TelephoneType.CAR.getValue() ) )
            return context.getString( R.string.contact_type_car );

        return type + ":";
    }

    private void loadImage( ImageView photo, String url ) {

    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        View view;
        ViewHolder vh;

        // Each row is inflated and bound afresh: binding adds blocks and hides views, so a recycled
        // convertView would show another contact.
        {
            // Passing parent with attachToRoot false gives the row the parent's layout parameters
            // without adding it; the list adds the returned view itself.
            view = inflater.inflate( R.layout.contact_preview_element, parent, false );

            vh = new ViewHolder();

            // Every sub-view is found by id in the new row, and bindContact uses them with no null
            // checks, so the row layout must define all of these ids.
            vh.photo = view.findViewById( R.id.contact_preview_photo );
            vh.name = view.findViewById( R.id.contact_preview_name );
            vh.organization = view.findViewById( R.id.contact_preview_organization );
            vh.eventsBlock = view.findViewById( R.id.contact_events_block );
            vh.phonesBlock = view.findViewById( R.id.contact_phones_block );
            vh.emailsBlock = view.findViewById( R.id.contact_emails_block );
            vh.addressesBlock = view.findViewById( R.id.contact_adresses_block );
            vh.sitesBlock = view.findViewById( R.id.contact_site_block );
            vh.messengersBlock = view.findViewById( R.id.contact_messengers_block );
            vh.notesBlock = view.findViewById( R.id.contact_note_block );
            vh.eventHint = view.findViewById( R.id.contact_preview_event_hint );
            vh.phoneHint = view.findViewById( R.id.contact_preview_mobile_phone_hint );
            vh.emailHint = view.findViewById( R.id.contact_preview_email_hint );
            vh.addressHint = view.findViewById( R.id.contact_preview_address_hint );

            view.setTag( vh );

            bindContact( vh, position );
        }

        return view;
    }

    /**
     * Holds a row's sub-views, looked up once in getView and then filled by bindContact. Each hint
     * text view is shown together with its events, phones, emails or addresses container; sites,
     * messengers and notes have no hint.
     */
    private class ViewHolder {
        private ImageView photo;

        private TextView name;
        private TextView organization;
        private LinearLayout eventsBlock;
        private LinearLayout phonesBlock;
        private LinearLayout emailsBlock;
        private LinearLayout addressesBlock;
        private LinearLayout sitesBlock;
        private LinearLayout messengersBlock;
        private LinearLayout notesBlock;

        private TextView eventHint;
        private TextView phoneHint;
        private TextView emailHint;
        private TextView addressHint;
    }
}
