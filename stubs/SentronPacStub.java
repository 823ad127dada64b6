/*
 * Stand-in for a Siemens Sentron PAC energy meter, a device that cannot be had here. A j2mod
 * Modbus TCP slave that serves, for any unit id, the holding registers the energy aggregator reads:
 * total active power (float32, W) at offset 65 and active energy import, tariff 1 (float64, Wh) at
 * offset 801. The power is fixed; the energy starts at the given value and grows by power times
 * elapsed time. Other registers read as 0.
 *
 * Usage: java -cp <build classpath> stubs/SentronPacStub.java <port> <powerW> <startEnergyWh>
 */
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

public class SentronPacStub extends SimpleProcessImage {

    private final float powerW;
    private final double startEnergyWh;
    private final long startNanos = System.nanoTime();

    SentronPacStub(final float powerW, final double startEnergyWh) {
        this.powerW = powerW;
        this.startEnergyWh = startEnergyWh;
    }

    @Override
    public int getRegisterCount() {
        return 0x10000;
    }

    @Override
    public Register getRegister(final int ref) {
        return getRegisterRange(ref, 1)[0];
    }

    @Override
    public Register[] getRegisterRange(final int ref, final int count) {
        final int powerBits = Float.floatToIntBits(powerW);
        final double hours = (System.nanoTime() - startNanos) / 3.6e12;
        final long energyBits = Double.doubleToLongBits(startEnergyWh + powerW * hours);
        final Register[] registers = new Register[count];
        for (int i = 0; i < count; i++) {
            final int address = ref + i;
            int word = 0;
            if (address >= 65 && address < 67) {
                word = (powerBits >>> (16 * (66 - address))) & 0xFFFF;
            } else if (address >= 801 && address < 805) {
                word = (int) ((energyBits >>> (16 * (804 - address))) & 0xFFFF);
            }
            registers[i] = new SimpleRegister(word);
        }
        return registers;
    }

    public static void main(final String[] args) throws Exception {
        final SentronPacStub image = new SentronPacStub(Float.parseFloat(args[1]), Double.parseDouble(args[2]));
        final ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(Integer.parseInt(args[0]), 5);
        for (int unitId = 0; unitId < 256; unitId++) {
            slave.addProcessImage(unitId, image);
        }
        slave.open();
        System.out.println("Sentron PAC stand-in on port " + args[0]);
    }
}
