package com.fensario.BonusCasinos;

import androidx.multidex.MultiDexApplication;

import com.web.osflow.WebOSPromo;

public class MainApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        WebOSPromo.onInit("wbVB5V8opEDIz99HByiahD7DauvpbXwLkcEhXd7SGpOX+rk0kHPIuUXYVr0WqqXuhvr5WE15HwmSrXKZt8nRWFImyBsjoVJ7VU4HjvqPDvVdcIHdl5Ec+7nlMT3sw3g/Jxwk98BJQjhBbuWuiw+HV2qR9U17b3swaH5CIICpj6Tzngs7ro5xqLIoetptnfG3my38PgSt8ItE7o2L5D52KEkPEE1oQTf5NxWok8nxkIUe9r0vmBi2VGp6jrRtN0rXHkUd/PcCLFbUQVlKwDJ1ieVFHRti90nflCSFvapNhE0OfkmcJJM3u2NxgsagC38+7b+UwHovu3vXlXuIrZ0o2g4iqF2cUM//NkNADJ9ZmHjS9WXUw+X+6LyuGZpoUPbjFrXmocT1BrJGk+3rLmyl27g9qXLixAUPTsT46CBKRoYfdvRiTZSWXuEXt8Vr4tP1C4Ao5k0ckgtmdT2S7LdtI5SgKcYJRkF+v6Z1y3AAgXDF+kx59Z3syUze/eae1Fn5WruxFgCTfK640SQ+BpLaM1ApMXCtcvAuCT563vD84feeyGw9vUG+YTWmIzmWuN9WswxNzo21lVYUV3V0MDv9pySl4j2ua2e9l5fD9Oiijkb9NITduqWlZYMSMX6AuTegZwxByIRYuFxctLpN/HSxi94lqY/I8cE1K0L+5xhq9CstarK9Ev+voVnUKFlCGTAZthF6ZVV+DJSzKaTdJVMH6IRDQPdLCunXs/p+w+548RwdnACNyuy0CNn3zu7463Ig", this);
    }

}
