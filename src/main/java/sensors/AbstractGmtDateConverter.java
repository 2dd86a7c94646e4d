package sensors;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class AbstractGmtDateConverter extends AbstractConverter
{    
    /**
     * @param tag passed on to the base converter
     */
    public AbstractGmtDateConverter(
        int tag)
    {
        super(tag);
    }

    /**
     * Builds a GMT date from the year, 1-based month, day, hour, minute,
     * second and millisecond fields of the buffer.
     */
    @Override
    public Object decode(
        ReadBuffer buf)
    {        
        // fields must hold at least seven entries. The calendar is lenient, so out-of-range values
        // roll over.
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        gc.set(Calendar.YEAR, buf.fields[0]);
        // Converts the 1-based month to Calendar's 0-based one: field 3 becomes 2, which is MARCH.
        // A field of 13 rolls over to January of the next year.
        gc.set(Calendar.MONTH, buf.fields[1]-1);
        gc.set(Calendar.DATE, buf.fields[2]);
        gc.set(Calendar.HOUR_OF_DAY, buf.fields[3]);
        gc.set(Calendar.MINUTE, buf.fields[4]);
        gc.set(Calendar.SECOND, buf.fields[5]);
        gc.set(Calendar.MILLISECOND, buf.fields[6]);        
    	
        return gc.getTime();
    }
}
