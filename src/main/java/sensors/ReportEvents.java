/*
 * Holds a simple event that carries a selected position and its label.
 */
package sensors;

public class ReportEvents {

    public static final class ItemClick {
        public int position;
        public String label;

        public ItemClick(int position, String label) {
            this.position = position;
            this.label = label;
        }
    }
}
