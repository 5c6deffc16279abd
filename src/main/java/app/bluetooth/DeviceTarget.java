package app.bluetooth;

import weight.WeightData;

class DeviceTarget {
    /**
     * Starts as an empty WeightData; only the two-argument constructor replaces it, even with
     * null.
     */
    WeightData device = new WeightData();
    String name;
    public DeviceTarget(String remark){
        this.name = remark;
    }
    public DeviceTarget(WeightData result, String remark){
        this.device = result;
        this.name = remark;
    }
}
