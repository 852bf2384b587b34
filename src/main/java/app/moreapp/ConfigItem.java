package app.moreapp;

/** A more-apps entry that also carries its weight from the remote config. */
public class ConfigItem extends AppItem {
    private int weight;

    public void setWeight(int weight) { this.weight = weight; }
}
