package app.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Индекс для хранения больших списков.
 *
 * @param <T> тип значений
 */
public class ItemIndex<T extends app.download.Filter> {
    /**
     * The counter starts at 1 and nextId increments it before returning, so the first id is 2.
     * Because of that, -1 in a new Bucket never matches a request id.
     */
    public static final AtomicInteger idCounter = new AtomicInteger(0x1);

    /**
     * Метод, что вернет новый id, в рамках текущего процесса, начиная с 2.
     *
     * @return новое значение
     */
    public static int nextId() {
        return idCounter.incrementAndGet();
    }

    /**
     * Коллекция of items.
     */
    public final List<T> items;

    /**
     * Пары (ключ, индекс элемента) и начала корзин в списке пар.
     */
    public final List<Integer> pairs;
    public final List<Integer> starts;

    /**
     * ОЗУ хранилище текущей сборки индекса.
     */
    public final Map<Integer, Bucket<T>> buckets = new ConcurrentHashMap<>();

    /**
     * Конструктор для IO операций.
     *
     * @param items  заданные значения
     * @param pairs  пары ключевых слов
     * @param starts индексы начал корзин
     */
    public ItemIndex(List<T> items, List<Integer> pairs, List<Integer> starts) {
        this.items = items;
        this.pairs = pairs;
        this.starts = starts;
    }

    /**
     * Чтение индекса из потока.
     *
     * @param in     поток
     * @param reader читалка 
     * @param <T>    тип элементов
     * @return коллекция
     */
    public static <T extends app.download.Filter> ItemIndex<T> read(CodedStream in, Reader<T> reader) {
        // Bit 1 marks items, bit 2 marks pairs and bit 4 marks starts. A missing section is read
        // as an empty list, which mirrors writeTo.
        int bitMask = in.readByte();

        //Items
        List<T> items;
        if ((bitMask & 1) == 1) {
            int size = in.readInt();
            items = new ArrayList<T>(size);
            for (int i = 0; i < size; i++)
                items.add(reader.read(in));
        } else {
            items = new ArrayList<>(0);
        }

        //Pairs
        List<Integer> pairs;
        if ((bitMask & 2) == 2) {
            int[] arr = in.readIntArray();
            pairs = new ArrayList<>(arr.length);
            for (int i : arr)
                pairs.add(i);
        } else {
            pairs = new ArrayList<>(0);
        }

        //Starts
        List<Integer> starts;
        if ((bitMask & 4) == 4) {
            int[] arr = in.readIntArray();
            starts = new ArrayList<>(arr.length);
            for (int i : arr)
                starts.add(i);
        } else {
            starts = new ArrayList<>(0);
        }

        return new ItemIndex<>(items, pairs, starts);
    }

    /**
     * Расчитать единый размер коллекции.
     *
     * @return размер для сохранения
     */
    public int getSerializedSize() {
        // The 1 is the mask byte. Empty sections add nothing, just as writeTo writes nothing for
        // them.
        int size = 1;
        if (items != null && items.size() > 0) {
            size += BitUtil.computeIntSize(items.size());
            for (T i : items) {
                size += i.getSerializedSize();
            }
        }

        if (pairs != null && pairs.size() > 0)
            size += BitUtil.sizeOf(pairs.stream().mapToInt(i -> i).toArray());

        if (starts != null && starts.size() > 0)
            size += BitUtil.sizeOf(starts.stream().mapToInt(i -> i).toArray());

        return size;
    }

    /**
     * @return true, если в найденной коллекции есть значения
     */
    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    public void writeTo(CodedStream out) {
        int position = out.getPosition();
        byte bitMask = 0;
        // A placeholder byte is written first. The real mask is only known after the sections are
        // written, and it is patched at the same position.
        out.writeByte(bitMask);

        //Items
        if (items != null && items.size() > 0) {
            bitMask = 1;
            out.writeInt(items.size());
            for (T i : items) {
                i.writeTo(out);
            }
        }

        //pairs
        if (pairs != null && pairs.size() > 0) {
            bitMask = (byte) (bitMask | 2);
            out.writeIntArray(pairs.stream().mapToInt(i -> i).toArray());
        }

        //starts
        if (starts != null && starts.size() > 0) {
            bitMask = (byte) (bitMask | 4);
            out.writeIntArray(starts.stream().mapToInt(i -> i).toArray());
        }

        //Save mask
        out.putByteAt(position, bitMask);
    }

    /**
     * Генератор,. заполняющий буфер.
     *
     * @param key       текущий ключ
     * @param requestId id запроса
     * @param filter    фильтр
     * @return true, если продолжаем поиск
     */
    public final boolean fillBucket(int key, int requestId, Filter<T> filter) {
        List<T> f;
        //При наличии пропускаем инициализацию буфера
        Bucket<T> buf = buckets.get(key);
        if (buf == null) {
            // starts has a power-of-two size, so masking with size-1 picks the same bucket the
            // constructor used, for example key 13 with 8 starts gives 5. An empty starts gives a
            // mask of -1, so pos is -1 and the method returns.
            int pos = (starts.size() - 1) & key;
            //последнему нужно брать размер основного массива
            int f0 = pos < starts.size() && pos >= 0 ? starts.get(pos) : -1;
            if (f0 == Integer.MAX_VALUE || f0 == -1)
                return true;
            int f1;
            // The last bucket ends at the end of pairs, and every other bucket ends where the next
            // one starts.
            if (pos == starts.size() - 1)
                f1 = pairs.size();
            else
                f1 = starts.get(pos + 1);

            //Collect.
            int len = f1 - f0;
            f = len > 0 ? new ArrayList<>(len / 2) : new ArrayList<>();
            // pairs stores flat (key, item index) pairs, so the step is 2. Keys that share a
            // bucket are filtered out here.
            for (int i = f0; i < f1; i += 2)
                if (pairs.get(i) == key)
                    f.add(items.get(pairs.get(i + 1)));

            //Пропуск пустых ключей
            if (f.size() == 0)
                return true;
            buf = new Bucket<>(f, -1);
            buckets.put(key, buf);
        }

        // Each bucket is checked at most once per request id. A bucket already checked in this
        // request always continues.
        synchronized (buf) {
            if (buf.requestId != requestId) {
                buf.requestId = requestId;
                f = buf.items;
                for (int i = 0; i < f.size(); i++) {
                    T o = f.get(i);
                    //Если элемент не подошел, сдвигаем его на одну позицию ближе к началу списка
                    if (!filter.accept(o)) {
                        // A rejected item moves one place forward, so items that fail often are tried
                        // sooner next time. Checking stops at the first rejection.
                        if (i > 0)
                            Collections.swap(f, i, i - 1);
                        return false;
                    }
                }
            }
        }
        //Продолжаем, так как все подошло
        return true;
    }

    /**
     * Прикладной метод с поиском: обходит ключи и проверяет элементы фильтром.
     *
     * @param keys   ключи
     * @param filter фильтр
     */
    public void applyKeys(int[] keys, Filter<T> filter) {
        //Возьмем новое значение
        int requestId = nextId();
        //Обходим ключи
        for (int key : keys) {
            if (!fillBucket(key, requestId, filter))
                return;
        }
        // Bucket 0 is always checked last.
        fillBucket(0, requestId, filter);
    }

    /**
     * Метод, что очистит все данные.
     */
    public void clear() {
        try {
            if (items != null)
                items.clear();
            if (pairs != null)
                pairs.clear();
            if (starts != null)
                starts.clear();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Возвращает итогоовый набор данных коллекции.
     *
     * @return коллекция
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * Конструктор. Собирает все в коллекцию.
     *
     * @param items      значения
     * @param unsorted   список для хранения несортируемых значений
     * @param cancelSign сигнал, что нужно остановиться
     */
    public ItemIndex(List<T> items, List<T> unsorted, CancelSignal cancelSign) {
        // Items marked unindexed are moved into unsorted and removed from items. The caller's list
        // is changed in place.
        buckets.clear();
        this.items = items;

        //Массивы ключей: пара + индекс в пуле
        List<int[][]> keysHolders = new ArrayList<>(items.size());

        //Минимальный размер хеш таблицы
        int hashSizeMul = Math.max((nextPowerOfTwo(items.size() * 2)), 256);
        Map<Integer, Integer> hash = new HashMap<>(hashSizeMul);
        int keyCount = 0;
        int minorKeyLen = 0;

        for (Iterator<T> iterator = items.iterator(); iterator.hasNext(); ) {
            //При отмене оставляем пустой индекс
            if (cancelSign.isCancelled()) {
                this.pairs = new ArrayList<>(0);
                this.starts = new ArrayList<>(0);
                return;
            }
            T o = iterator.next();
            if (!o.isValid()) {
                unsorted.add(o);

                //Убираем элемент из индексируемого списка
                iterator.remove();
            } else {
                int[][] keys = o.getTable();
                keysHolders.add(keys);

                //Подсчитаем все ключи из ключей
                keyCount += keys.length;

                //Зарегестрируем частоту ключей, что пригодится.
                for (int[] key : keys) {
                    minorKeyLen += key.length;
                    for (int k : key) {
                        //Считаем частоту по остатку от размера таблицы
                        k = k % hashSizeMul;
                        Integer cnt = hash.get(k);
                        hash.put(k, cnt == null ? 1 : cnt + 1);
                    }
                }
            }
        }

        // Every key group of every item gets exactly one entry, under its rarest key. So the
        // bucket count follows the number of groups, with a minimum of 2.
        int mainHash = Math.max(2, nextPowerOfTwo(keyCount));
        int keyMask = mainHash - 1;
        List<List<int[]>> smallPairs = new ArrayList<List<int[]>>(mainHash);
        for (int i = 0; i < mainHash; i++)
            smallPairs.add(new ArrayList<>());

        int keysCount = 0;

        int[] bestKeys = new int[1];
        for (int i = 0; i < keysHolders.size(); i++) {
            for (int[] keys : keysHolders.get(i)) {
                //Выбираем минимальное значение частоты ключей, в 1 раз, если найдено значение 1, то берем его, т.к. оно минимальное.
                bestKeys[0] = 0;
                // The starting value is above any possible frequency, so the first key always
                // wins. An empty group keeps key 0 and therefore lands in bucket 0.
                int tm, bestCounts = minorKeyLen + 1;
                for (int key : keys) {
                    // A negative key gives a negative remainder. It was counted the same way
                    // above, so the lookups still agree.
                    tm = hash.containsKey(key % hashSizeMul) ? hash.get(key % hashSizeMul) : 0;
                    if (tm >= bestCounts)
                        continue;
                    bestKeys[0] = key;
                    if (tm == 1)
                        break;
                    bestCounts = tm;
                }
                // i is the position among indexed items. This matches items because unindexed ones
                // were removed from it.
                smallPairs.get(bestKeys[0] & keyMask).add(new int[]{bestKeys[0], i});
                keysCount++;
            }
        }

        //Обнулим кеши
        keysHolders.clear();
        hash.clear();

        //Обход основной мапы
        this.starts = new ArrayList<>(mainHash);
        this.pairs = new ArrayList<>(keysCount);
        int i = 0;
        for (int m = 0; m < mainHash; m++) {
            List<int[]> smaller = smallPairs.get(m);
            // A start is added for every bucket, including empty ones. An empty bucket has the
            // same start as the next one, so fillBucket finds it empty.
            starts.add(i);
            //Собираем значения
            for (int[] smPair : smaller) {
                i += 2;
                pairs.add(smPair[0]);
                pairs.add(smPair[1]);
            }
        }

        //Очистим временные списки.
        smallPairs.clear();
    }

    /**
     * This rounds up to a power of two, for example 5 becomes 8 and 8 stays 8. An input of 0 gives
     * 0.
     */
    public static int nextPowerOfTwo(int value) {
        value--;
        value |= value >> 1;
        value |= value >> 2;
        value |= value >> 4;
        value |= value >> 8;
        value |= value >> 16;
        value++;
        return value;
    }

    public interface Filter<T extends app.download.Filter> {
        boolean accept(T item);
    }

    public interface Reader<T extends app.download.Filter> {
        T read(CodedStream in);
    }

}
